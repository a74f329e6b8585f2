/*
 * Asks the package manager for every activity that answers the launcher intent, keeps one entry
 * per package, sorts the entries by label ignoring case, and exposes them through size and
 * iteration. populate must run before the list holds anything, and each call rebuilds it from
 * scratch.
 */
package com.sytezo.frameworks.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The apps that the launcher can start, one per package, ordered by label.
 */
public class InstalledApps implements Iterable<InstalledApps.InstalledApp> {
    private final List<InstalledApp> apps = new ArrayList<>();

    public void populate(Context context) {
        // Clearing first makes a second populate replace the list instead of appending duplicates
        // to it.
        apps.clear();
        PackageManager packageManager = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> packageNames = new HashSet<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            // Set.add returns false for a package already seen, so an app with several launcher
            // activities appears once, under the label of whichever of its activities the query
            // returned first.
            if (packageNames.add(packageName))
                apps.add(new InstalledApp(info.loadLabel(packageManager).toString(), packageName));
        }
        apps.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
    }

    public int size() {
        return apps.size();
    }

    @Override
    public Iterator<InstalledApp> iterator() {
        return apps.iterator();
    }

    public static class InstalledApp {
        private final String label;
        private final String packageName;

        InstalledApp(String label, String packageName) {
            this.label = label;
            this.packageName = packageName;
        }

        public String getLabel() {
            return label;
        }

        public String getPackageName() {
            return packageName;
        }
    }
}
