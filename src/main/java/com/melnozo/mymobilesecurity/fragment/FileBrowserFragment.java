/*
 * File picker over external storage for custom scans. openFolder refills the shared entries list
 * and notifies the adapter. Each row binds its checkbox to the chosen set, which keeps its files
 * across folder changes in the order they were ticked. The scan button sends a copy of that set to
 * the activity. goUpInHierarchy, called from outside, walks up to the root and then finishes.
 */
package com.melnozo.mymobilesecurity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnozo.mymobilesecurity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Browses external storage from its root: tapping a folder opens it, the boxes choose files and
 * folders, and the chosen ones are submitted for a custom scan.
 */
public class FileBrowserFragment extends BaseFragment {

    public interface Callback {
        void onSubmit(Collection<File> filesToScan);

        void onFinish();
    }

    public Callback callback;
    public File root;
    public File currentFolder;
    /**
     * Keyed by File equality, so the same path ticked during two visits is stored once.
     */
    public final Set<File> chosen = new LinkedHashSet<>();
    /**
     * Backing list of the adapter; openFolder changes it in place, so the adapter keeps seeing the
     * current folder.
     */
    public final List<File> entries = new ArrayList<>();
    public ArrayAdapter<File> adapter;
    public TextView currentPath;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callback = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentPath = view.findViewById(R.id.current_path);
        adapter = new ArrayAdapter<File>(requireContext(), R.layout.list_item_file, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused, and every listener is set again below, so a recycled row never
                // acts on the file it showed before.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_item_file, parent, false);
                final File file = getItem(position);
                final CheckBox check = row.findViewById(R.id.file_check);
                TextView name = row.findViewById(R.id.file_name);
                name.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
                // The old listener is removed before setChecked; otherwise restoring a reused
                // row's box would add or remove the previous row's file.
                check.setOnCheckedChangeListener(null);
                check.setChecked(chosen.contains(file));
                check.setOnCheckedChangeListener((button, isChecked) -> {
                    if (isChecked) {
                        chosen.add(file);
                    } else {
                        chosen.remove(file);
                    }
                });
                name.setOnClickListener(v -> {
                    if (file.isDirectory()) {
                        openFolder(file);
                    } else {
                        // Tapping a file's name toggles its box, and the change then goes through
                        // the listener above.
                        check.toggle();
                    }
                });
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.file_list)).setAdapter(adapter);
        view.findViewById(R.id.scan_chosen_button).setOnClickListener(v -> {
            if (chosen.isEmpty()) {
                Toast.makeText(requireContext(), R.string.scan_nothing_chosen, Toast.LENGTH_SHORT).show();
            } else {
                // Passes a copy, so later ticks do not change what was submitted.
                callback.onSubmit(new ArrayList<>(chosen));
            }
        });
        // The external storage directory is the top; goUpInHierarchy never climbs above it.
        root = Environment.getExternalStorageDirectory();
        openFolder(root);
    }

    /**
     * Folders first, then files, each by name.
     */
    public void openFolder(File folder) {
        currentFolder = folder;
        currentPath.setText(folder.getPath());
        entries.clear();
        // listFiles gives null for a folder it cannot list, and such a folder is then shown empty.
        File[] children = folder.listFiles();
        if (children != null) {
            entries.addAll(Arrays.asList(children));
        }
        // Example: [b.txt, Music, a.txt, docs] sorts to [docs, Music, a.txt, b.txt], ignoring case
        // within each group.
        Collections.sort(entries, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        adapter.notifyDataSetChanged();
    }

    /**
     * One folder up; at the storage root the browser is left.
     */
    public void goUpInHierarchy() {
        // The end is found by equality with root; a null current folder, before the first open,
        // also finishes.
        if (currentFolder == null || currentFolder.equals(root)) {
            callback.onFinish();
        } else {
            openFolder(currentFolder.getParentFile());
        }
    }
}
