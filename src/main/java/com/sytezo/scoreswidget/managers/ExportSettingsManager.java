/*
 * Backs up and restores a widget's SharedPreferences as a Java-serialized ExportSettings map.
 * Exports go either to a per-widget file in the app's external Exports folder (autoBackup) or to a
 * content Uri the user picked. Imports come either from a dialog listing those backup files or
 * from a content Uri. Both import paths read through the restricted ObjectInputStream from
 * openSettingsInputStream, ask the user to confirm, then clear the preferences, write each entry
 * back by its type and call the success callback. Failures are reported by toast and mostly logged
 * through the factory's log manager.
 */
package com.sytezo.scoreswidget.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.sytezo.frameworks.utilities.DateTimeUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.model.ExportSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class ExportSettingsManager {

    public static final String TAG = ExportSettingsManager.class.getName();
    /**
     * Suffix added to every backup file name; loadFileList lists only files ending with it, and
     * the pick list strips it for display.
     */
    public static final String EXTENSION = ".scoreswidget";

    /**
     * Supplies the log manager, the preferences manager and writeObjectToFile used below.
     */
    private final IScoresFactory factory;

    public ExportSettingsManager(IScoresFactory factory) {
        this.factory = factory;
    }

    /**
     * The catch only covers building the pick list; the import itself runs later from the dialog's
     * click handler, after this method has returned, so errors there are handled inside
     * importSettings instead.
     */
    public void importAutoBackup(Context context, SharedPreferences sharedPreferences, ISuccessCallback callback) {
        try {
            displayImportAutoBackupSelectDialog(context, context.getString(R.string.autoBackupToImportTitle), file -> {
               importSettings(context, sharedPreferences, file, callback);
            });
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.errorImportingAutoBackup, e.getMessage()), Toast.LENGTH_LONG).show();
            factory.getLogManager().logToFile(context, "Error importing settings:", e);
        }
    }

    /**
     * Shared by the import and delete flows; with no backups it shows a toast and returns without
     * a dialog, so the callback is never called.
     */
    private void displayImportAutoBackupSelectDialog(Context context, String dialogTitle, IFileSelectedCallback callback) {
        File[] exports = loadFileList(context);
        if (exports == null || exports.length == 0) {
            Toast.makeText(context, context.getString(R.string.noAutoBackupsFound), Toast.LENGTH_LONG).show();
            return;
        }
        // sort in descending order by last modified
        Arrays.sort(exports, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));

        String[] fileDescriptions = new String[exports.length];
        for (int i = 0; i <= fileDescriptions.length - 1; i++) {
            File file = exports[i];
            // The filter guarantees the name ends with EXTENSION, so lastIndexOf is never -1; for
            // example "Widget 3.scoreswidget" shows as "Widget 3 - " followed by its formatted
            // modification time.
            fileDescriptions[i] = String.format("%s - %s", file.getName().substring(0, file.getName().lastIndexOf(EXTENSION)), DateTimeUtil.formatDateTime(context, new Date(file.lastModified())));
        }

        // create the dialog to select the file
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogTitle);
        // which indexes fileDescriptions, which was built from the sorted exports array in the
        // same order, so it maps straight back to the chosen File.
        builder.setItems(fileDescriptions, (dialog, which) -> {
            callback.onFileSelected(exports[which]);
        });
        builder.show();
    }

    /**
     * Checks again that the file exists, because it may have been removed between listing and
     * picking; a read error stops here with a toast and leaves the preferences untouched.
     */
    private void importSettings(Context context, SharedPreferences sharedPreferences, File file, ISuccessCallback callback) {
        if (!file.exists()) {
            Toast.makeText(context, context.getString(R.string.fileNotFound, file.getName()), Toast.LENGTH_LONG).show();
            return;
        }
        ExportSettings readSettings;
        try {
            readSettings = getExportSettingsFromFile(file);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.errorReadingFile, e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        confirmImport(context, sharedPreferences, file.getName(), readSettings, callback);
    }

    /**
     * Nothing is written until OK is pressed; Cancel has no listener and just dismisses the
     * dialog.
     */
    private void confirmImport(Context context, SharedPreferences sharedPreferences, String fileName, ExportSettings exportSettings, ISuccessCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.importConfirmationTitle))
                .setMessage(context.getString(R.string.importConfirmation, fileName))
                .setPositiveButton(context.getString(com.sytezo.frameworks.R.string.ok), (dialog, which) -> saveToSharedPreferences(context, sharedPreferences, fileName, exportSettings, callback))
                .setNegativeButton(context.getString(com.sytezo.frameworks.R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * clear() is staged in the editor, so keys absent from the backup are removed only when
     * apply() runs. A value of any other type, such as a string set, throws
     * IllegalArgumentException before apply(), so the stored preferences are left as they were.
     */
    private void saveToSharedPreferences(Context context, SharedPreferences sharedPreferences, String fileName, ExportSettings exportSettings, ISuccessCallback callback) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        for (Map.Entry<String, Object> entry : exportSettings.getSettings().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                editor.putString(key, (String)value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean)value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer)value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float)value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long)value);
            } else {
                throw new IllegalArgumentException();
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the callback already sees the imported values.
        editor.apply();
        Toast.makeText(context, context.getString(R.string.fileSuccessfullyImported, fileName), Toast.LENGTH_LONG).show();
        callback.onSuccess();
    }

    /**
     * Closes both streams in finally; errors while closing are only printed, while read errors and
     * a ClassCastException from a wrong object type reach the caller.
     */
    private ExportSettings getExportSettingsFromFile(File exportFile) throws Exception {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            if (exportFile.exists()) {
                fis = new FileInputStream(exportFile);
                ois = openSettingsInputStream(fis);
                return (ExportSettings) ois.readObject();
            } else {
                throw new FileNotFoundException();
            }
        } finally {
            if (ois != null)
                try {ois.close();} catch (Exception e) { e.printStackTrace(); }
            if (fis != null)
                try {fis.close();} catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * resolveClass runs for every class descriptor in the stream before that class is loaded, so
     * only classes passing isSettingsClass can be instantiated; dynamic proxy classes are always
     * rejected.
     */
    private ObjectInputStream openSettingsInputStream(InputStream inputStream) throws IOException {
        return new ObjectInputStream(inputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isSettingsClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in settings file");
            }
        };
    }

    /**
     * Array names are unwrapped first: "[Ljava.lang.String;" becomes "Ljava.lang.String;", then
     * "java.lang.String", whose package java.lang is accepted. A primitive element such as "[I"
     * reduces to the one-character "I" and is accepted. Package names must match exactly, so
     * java.util.concurrent or a class in the default package (empty package) is refused.
     */
    private static boolean isSettingsClass(String className) {
        String name = className;
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        } else if (name.length() == 1) {
            return true;
        }
        int dot = name.lastIndexOf('.');
        String pkg = dot >= 0 ? name.substring(0, dot) : "";
        // The model package is taken from ExportSettings itself, so the check follows that class
        // if its package changes.
        String modelName = ExportSettings.class.getName();
        String modelPkg = modelName.substring(0, modelName.lastIndexOf('.'));
        return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals(modelPkg);
    }

    /**
     * writeObjectToFile returns the exception instead of throwing; there is no success toast on
     * this path.
     */
    private void exportToFile(Context context, SharedPreferences sharedPreferences, File exportFile) {
        ExportSettings exportSettings = getExportSettings(sharedPreferences);

        Exception e = factory.writeObjectToFile(context, exportFile, exportSettings);
        if (e != null) {
            Toast.makeText(context, context.getString(R.string.errorExportingWidget, e.getMessage()), Toast.LENGTH_LONG).show();
            factory.getLogManager().logToFile(context, String.format("Error exporting widget: %s", e));
        }
    }

    /**
     * Copies every entry from getAll() into the settings map, keeping each value's own type so the
     * import can restore it with the matching put call.
     */
    private ExportSettings getExportSettings(SharedPreferences sharedPreferences) {
        ExportSettings exportSettings = new ExportSettings();
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            exportSettings.getSettings().put(entry.getKey(), entry.getValue());
        }
        return exportSettings;
    }

    /**
     * Keeps only letters, digits, spaces, dots and hyphens, then trims; for example "Widget #3:
     * Scores.scoreswidget" becomes "Widget 3 Scores.scoreswidget", so the extension survives.
     */
    public String safeFileName(String input) {
        return input.replaceAll("[^a-zA-Z0-9 .-]", "").trim();
    }

    /**
     * mkdirs creates the folder when it is missing, so a first run gets an empty list rather than
     * a missing folder. Returns null after a toast on a security error or if the folder still does
     * not exist.
     */
    private File[] loadFileList(Context context) {
        File dir = new File(getExportFolder(context));
        try {
            dir.mkdirs();
        } catch (SecurityException e) {
            Toast.makeText(context, context.getString(R.string.fileSecurityError, e.getMessage()), Toast.LENGTH_LONG).show();
            return null;
        }
        if (!dir.exists()) {
            Toast.makeText(context, context.getString(R.string.noAutoBackupsFound), Toast.LENGTH_LONG).show();
            return null;
        }
        // only regular files with the export extension
        FilenameFilter filter = (directory, name) -> {
            File file = new File(directory, name);
            return name.endsWith(EXTENSION) && file.isFile();
        };
        return dir.listFiles(filter);
    }

    /**
     * The app-specific external files directory, which Android lets the app use without a storage
     * permission.
     */
    private String getExportFolder(Context context) {
        return context.getExternalFilesDir(null) + "/Exports/";
    }

    /**
     * Reuses the same newest-first pick list as the import flow, but the chosen file goes to the
     * delete prompt.
     */
    public void deleteAutoBackup(Context context) {
        try {
            displayImportAutoBackupSelectDialog(context, context.getString(R.string.autoBackupToDeleteTitle), file -> {
                promptDeleteExport(context, file);
            });
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.errorDeletingAutoBackup, e.getMessage()), Toast.LENGTH_LONG).show();
            factory.getLogManager().logToFile(context, "Error deleting auto-backup:", e);
        }
    }

    /**
     * Confirms before deleting; the result of File.delete decides which toast is shown.
     */
    private void promptDeleteExport(Context context, File file) {
        if (file.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.deleteAutoBackupConfirmationTitle))
                    .setMessage(context.getString(R.string.deleteAutoBackupConfirmationMsg, file.getName()))
                    .setPositiveButton(context.getString(com.sytezo.frameworks.R.string.ok), (dialog, which) -> {
                        boolean deleted = file.delete();
                        Toast.makeText(context, deleted ? context.getString(R.string.fileSuccessfullyDeleted, file.getName()) : context.getString(R.string.fileDeleteError, file.getName()), Toast.LENGTH_LONG).show();
                    })
                    .setNegativeButton(context.getString(com.sytezo.frameworks.R.string.cancel), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(context, context.getString(R.string.fileNotFound, file.getName()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The file name comes from the widget id and widget name, so backing up the same widget again
     * under an unchanged name overwrites its previous file. Failures are only logged, with no
     * toast.
     */
    public void autoBackup(Context context, int appWidgetId) {
        try {
            SharedPreferences sharedPreferences = factory.getPreferencesManager().getPerWidgetPreferences(context, appWidgetId);
            String widgetDescription = context.getString(R.string.autoBackupName, appWidgetId, factory.getPreferencesManager().getWidgetName(context, appWidgetId, ""));
            File exportFile = new File(getExportFolder(context), safeFileName(widgetDescription + EXTENSION));
            //noinspection ResultOfMethodCallIgnored
            Objects.requireNonNull(exportFile.getParentFile()).mkdirs();
            exportToFile(context, sharedPreferences, exportFile);
        } catch (Exception e) {
            factory.getLogManager().logToFile(context, "Error performing auto backup:", e);
        }
    }

    /**
     * Writes to a Uri chosen by the user, for example through the system file picker; a toast
     * reports success, and write errors returned by writeObjectToOutputStream are also logged.
     */
    public void exportToFileOutputStream(Context context, SharedPreferences sharedPreferences, Uri outputUri) {
        try {
            ExportSettings exportSettings = getExportSettings(sharedPreferences);

            OutputStream fout = context.getContentResolver().openOutputStream(outputUri);
            Exception e = writeObjectToOutputStream(context, fout, exportSettings);
            if (e != null) {
                Toast.makeText(context, context.getString(R.string.errorExportingWidget, e.getMessage()), Toast.LENGTH_LONG).show();
                factory.getLogManager().logToFile(context, context.getString(R.string.errorExportingWidget, e));
            } else {
                Toast.makeText(context, context.getString(R.string.widgetSuccessfullyExported), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.errorExportingWidget, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return the Exception that occurred during the write operation, or null if no errors occurred
     */
    public Exception writeObjectToOutputStream(final Context context, final OutputStream outputStream, final Object object) {
        // Takes ownership of outputStream and closes it after the wrapping ObjectOutputStream.
        // Errors while closing are only printed and do not change the returned result.
        Exception result = null;
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(object);
            // reset() clears the stream's table of objects already written before the stream is
            // closed.
            oos.reset();
        } catch (Exception e) {
            result = e;
            factory.getLogManager().logToFile(context, String.format("Failed to write %s object to file", object.getClass().getName()));
            e.printStackTrace();
        } finally {
            if (oos != null)
                try {oos.close();} catch (Exception e) { e.printStackTrace(); }
            if (outputStream != null)
                try {outputStream.close();} catch (Exception e) { e.printStackTrace(); }
        }
        return result;
    }

    public void importFromInputStream(Context context, SharedPreferences sharedPreferences, Uri inputUri, ISuccessCallback callback) {
        // Stays the default name when the cursor is null or has no rows.
        String fileName = context.getString(R.string.defaultImportName);

        // extract file name
        try (Cursor cursor = context.getContentResolver().query(inputUri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }
        final String innerFileName = fileName;

        // read the object
        try (InputStream inputStream = context.getContentResolver().openInputStream(inputUri)) {
            // The nested try-with-resources closes the object stream first, then the underlying
            // input stream, even when reading or the cast fails.
            try (ObjectInputStream ois = openSettingsInputStream(inputStream)) {
                ExportSettings settings = (ExportSettings)ois.readObject();
                confirmImport(context, sharedPreferences, innerFileName, settings, callback);
            }
        } catch (Exception e) {
            // Falls back to a generic parse message when the exception message is null or empty.
            String errorMsg = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : context.getString(R.string.errorParsingFile);
            Toast.makeText(context, context.getString(R.string.errorImportingWidget, errorMsg), Toast.LENGTH_LONG).show();
            factory.getLogManager().logToFile(context, "Error importing settings:", e);
        }
    }

    /**
     * Called only after the imported settings have been applied to the preferences.
     */
    public interface ISuccessCallback {
        void onSuccess();
    }

    /**
     * Receives the File picked from the backup list dialog.
     */
    public interface IFileSelectedCallback {
        void onFileSelected(File file);
    }
}
