/*
 * Builds a new to-do row factory for each host request, using the application context and the
 * request's intent.
 */
package com.priralor.android.outlooksyncm.appwidget.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ToDoListViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new ToDoListViewFactory(this.getApplicationContext(), intent));
    }
}
