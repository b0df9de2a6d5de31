/*
 * Builds a new notes-row factory for each host request, passing the application context and the
 * request's intent, which carries the widget id.
 */
package com.priralor.android.outlooksyncm.appwidget.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class NotesListViewService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new NotesListViewFactory(this.getApplicationContext(), intent));
    }
}
