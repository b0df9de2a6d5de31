package com.priralor.android.todo.backup;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.outlooksyncm.BackupListener;
import com.priralor.android.outlooksyncm.crypto.SimpleCrypto;
import com.priralor.android.todo.backup.jsonadapters.ReccurenceJsonAdapter;
import com.priralor.android.todo.backup.jsonadapters.TaskJsonAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.database.repository.CategoryRepository;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.Category;
import com.priralor.android.todo.models.ETask;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ImportExportTodo {

    private static final String EXPORT_FILE_FORMAT = "yyyyMMddhhmmss";

    private DBTasksHelper tasksHelper;
    private CategoryRepository categoryRepository;
    /**
     * Maps each backup category id to the local one. Only importFromJson fills it, so addTask
     * depends on an import having built it first.
     */
    private LongSparseArray<Long> categoryId;

    private BackupListener backupListener;

    /**
     * Version written into exported backup data.
     */
    private static final int VERSION = 1;

    public ImportExportTodo(Context context) {
        tasksHelper = DBTasksHelper.getInstance(context);
        categoryRepository = tasksHelper.getCategoryRepository();
    }

    public void setBackupListener(BackupListener backupListener) {
        this.backupListener = backupListener;
    }

    /**
     * Import tasks from json.
     * 
     * @return Status code (0 on success).
     * @throws IOException
     */
    public int importFromJson(File fileToImport, String password) throws IOException {
        Moshi moshi = new Moshi.Builder()
                .add(new ReccurenceJsonAdapter())
                .add(new TaskJsonAdapter())
                .build();
        JsonAdapter<TodoData> jsonAdapter = moshi.adapter(TodoData.class);

        FileInputStream inputStream = new FileInputStream(fileToImport);
        String json = convertStreamToString(inputStream);
        inputStream.close();

        // TextUtils.isEmpty treats a null and an empty password the same way, so either one means
        // the file is read as plain JSON.
        if (!TextUtils.isEmpty(password)) {
            json = SimpleCrypto.decrypt(password, json);
        }

        // Malformed JSON makes fromJson throw before any database write, so nothing is stored
        // unless the whole file parses.
        TodoData todoData =  jsonAdapter.fromJson(json);

        // Maps category ids from the backup to the ids stored locally
        categoryId = new LongSparseArray<>();
        if (todoData.categories != null) {
            for (Category category : todoData.categories) {
                // The key is read before resolving because resolveGlobalId may replace the id, and
                // the map still needs the id that tasks in the backup refer to.
                Long backupId = category.getId();
                try {
                    category.resolveGlobalId(tasksHelper);
                } catch (Exception e) {
                    // If the lookup fails, the category counts as new, so it is inserted instead
                    // of updated.
                    category.setId(null);
                }

                if (category.getId() == null) {
                    categoryRepository.put(category);
                } else {
                    categoryRepository.update(category);
                }
                // For example, backup id 5 resolving to local id 12 stores 5 -> 12, and tasks
                // saved under category 5 are then filed under 12.
                categoryId.put(backupId, category.getId());
            }
        }

        // Tasks are handled only after every category is stored, because addTask reads the
        // finished map.
        if (todoData.tasks != null) {
            for (ETask task : todoData.tasks) {
                addTask(task);
            }
        }
        // 0 is the only return value; read, decrypt and parse failures leave as exceptions.
        return 0;
    }

    public void addTask(ETask task) {
        try {
            // Tasks use the same rule as categories: a global id that resolves locally leads to an
            // update, and any exception during the lookup makes the task new.
            task.setId(tasksHelper.resolveTaskGlobalId(Long.valueOf(task.getGlobalId())));
        } catch (Exception e) {
            task.setId(null);
        }

        // LongSparseArray.get returns null for a missing key, so a task whose category is absent
        // from the backup's list ends up with a null category id.
        task.getCategory().setId(categoryId.get(task.getCategory().getId().longValue()));

        if (task.getId() == null) {
            tasksHelper.addTask(task);
        } else {
            tasksHelper.updateTask(task, true);
        }
    }

    /**
     * Convert inputstream to string.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        // The reader uses the platform default charset and ends every line, including the last,
        // with \n, so CRLF input comes back with \n endings.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Export tasks to json (marshall).
     * 
     * @throws IOException
     */
    public void exportToJson(File file, String password) throws IOException {
        Moshi moshi = new Moshi.Builder()
                .add(new ReccurenceJsonAdapter())
                .add(new TaskJsonAdapter())
                .build();
        JsonAdapter<TodoData> jsonAdapter = moshi.adapter(TodoData.class);

        TodoData data = new TodoData();
        data.version = VERSION;
        data.categories = categoryRepository.get();

        List<ETask> tasks = tasksHelper.getTasks(ToDoPreferenceFragment.SORT_BY_TITLE_DOWN, false);
        for (ETask task : tasks) {
            data.tasks.add(task);
        }

        String json = jsonAdapter.toJson(data);
        // The same password rule applies as on import: a null or empty password writes plain JSON.
        if (!TextUtils.isEmpty(password)) {
            json = SimpleCrypto.encrypt(password, json);
        }

        // Opened only after serialization and encryption, so a failure of either leaves the file
        // as it was.
        FileWriter fileWriter = new FileWriter(file);
        fileWriter.append(json);

        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * Top-level shape of the backup JSON. The constructor starts both lists empty so export can
     * add to them directly, and the null checks in importFromJson cover a file that sets them to
     * null.
     */
    private static class TodoData {
        public int version;
        public List<Category> categories;
        public List<ETask> tasks;

        public TodoData() {
            categories = new ArrayList<>(0);
            tasks = new ArrayList<>();
        }
    }

}
