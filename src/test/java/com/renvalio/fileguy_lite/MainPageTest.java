/*
 * Drives MainPage under Robolectric through each of its jobs on real folders. Each test makes
 * folders named fgtest-* in /storage with set modification times, calls start(), and then acts
 * through tap, press and answer, which click a row, a button or a dialog button and run the main
 * looper's queued tasks before the check. Checks read a pane's rows and target device through
 * MainPage's dev1Files, dev2Files, dev1Target and dev2Target fields, dialogs through
 * ShadowAlertDialog, and banner fetches by counting log lines. After each test everything listed
 * in made is deleted recursively, and /storage is removed only when this test created it.
 */
package com.renvalio.fileguy_lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/** The app's jobs, on folders that each test makes under /storage and removes. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    private static final File STORAGE = new File("/storage");
    private static final String APP_FOLDER = "FileGuy Lite";
    /**
     * Rounded down to a whole second, so 12345 ms becomes 12000 ms; every time the tests set is
     * NOW minus whole seconds.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Top-level things to remove after the test; device() adds to it before creating the folder,
     * so cleanup still runs when a later assertion fails.
     */
    private final List<File> made = new ArrayList<>();
    private boolean madeStorage;
    private ActivityController<MainPage> controller;
    private MainPage page;

    @Before
    public void makeStorage() {
        // mkdir returns false when /storage already exists, so an existing /storage is left in
        // place by the cleanup.
        madeStorage = STORAGE.mkdir();
    }

    @After
    public void removeWhatWasMade() {
        for (File f : made) {
            delete(f);
        }
        if (madeStorage) {
            STORAGE.delete();
        }
    }

    // ---- one test a job ----

    @Test
    public void startShowsActionBarAndBothPanesNewestFirst() {
        // Both devices sit directly in /storage, which both panes list at start; older is 20 s old
        // and newer 10 s old.
        File older = device("old", NOW - 20000);
        File newer = device("new", NOW - 10000);
        start();
        assertEquals(APP_FOLDER, page.getSupportActionBar().getTitle());
        // A PopupMenu supplies a real Menu to pass to onCreateOptionsMenu.
        Menu menu = new PopupMenu(page, null).getMenu();
        page.onCreateOptionsMenu(menu);
        assertEquals("About", menu.findItem(R.id.action_about).getTitle());
        for (int pane = 1; pane <= 2; pane++) {
            assertEquals("/storage", label(pane));
            List<String> names = names(pane);
            assertTrue(names.indexOf(newer.getName()) < names.indexOf(older.getName()));
        }
        // One started activity logs exactly one banner fetch.
        assertEquals(1, fetches());
    }

    @Test
    public void browseEachPane() throws IOException {
        File device = device("dev", NOW);
        // Making inner changes sub's modification time, so sub's time is set afterwards; at 100 s
        // old it sorts after all 30 files, f29 being 29 s old.
        File sub = folder(folder(device, "sub", NOW), "inner", NOW).getParentFile();
        sub.setLastModified(NOW - 100000);
        for (int i = 0; i < 30; i++) {
            file(device, "f" + i, 10, NOW - 1000L * i);
        }
        start();
        for (int pane = 1; pane <= 2; pane++) {
            tap(pane, device.getName());
            assertEquals(device.getPath(), label(pane));
            assertEquals(device.getPath(), target(pane));
            List<String> names = names(pane);
            assertEquals("backRow", names.get(0));
            // File fi is i seconds old, so newest first starts f0, f1, f2.
            assertEquals(List.of("f0", "f1", "f2"), names.subList(1, 4));
            assertEquals("sub", names.get(names.size() - 1));

            // Scrolls away from the top; idle lets the list lay out before the position is read.
            list(pane).setSelection(20);
            idle();
            int scroll = list(pane).getFirstVisiblePosition();
            assertTrue(scroll > 0);
            tap(pane, "sub");
            assertEquals(sub.getPath(), label(pane));
            assertEquals(List.of("backRow", "inner"), names(pane));
            // The target stays the device folder while browsing inside it, not the folder shown.
            assertEquals(device.getPath(), target(pane));
            tap(pane, "backRow");
            idle();
            assertEquals(device.getPath(), label(pane));
            // Coming back from sub restores the scroll position the device listing had.
            assertEquals(scroll, list(pane).getFirstVisiblePosition());
            tap(pane, "backRow");
            assertEquals("/storage", label(pane));
            // At /storage no device is targeted.
            assertNull(target(pane));
        }
    }

    @Test
    public void rowsShowIconsThumbnailsAndDetails() throws IOException {
        File device = device("rows", NOW);
        // The folder holds one entry, so its row reads "1 Items".
        folder(folder(device, "folder", NOW), "x", NOW);
        File picture = picture(new File(device, "picture.png"), 200, 200);
        file(device, "clip.mp4", 100, NOW);
        file(device, "song.mp3", 100, NOW);
        file(device, "notes.txt", 100, NOW);
        file(device, "app.apk", 100, NOW);
        // 2048 bytes, so the detail text must begin with the platform's short size text for that
        // length.
        File other = file(device, "data.xyz", 2048, NOW);
        start();
        tap(1, device.getName());

        assertEquals(R.drawable.back_icon_50, icon(row(1, "backRow")));
        // The back row shows no name.
        assertEquals("", text(row(1, "backRow"), R.id.item));
        assertEquals(R.drawable.folder_black_50, icon(row(1, "folder")));
        assertEquals("1 Items", text(row(1, "folder"), R.id.textView1));
        assertEquals(R.drawable.file_icon_50, icon(row(1, "clip.mp4")));
        assertEquals(R.drawable.audio_file, icon(row(1, "song.mp3")));
        assertEquals(R.drawable.text_file, icon(row(1, "notes.txt")));
        assertEquals(R.drawable.apk_file, icon(row(1, "app.apk")));
        assertEquals(R.drawable.file_icon_50, icon(row(1, "data.xyz")));
        assertEquals("data.xyz", text(row(1, "data.xyz"), R.id.item));
        assertTrue(text(row(1, "data.xyz"), R.id.textView1).startsWith(
                android.text.format.Formatter.formatShortFileSize(page, other.length())));
        // With thumbSize 50, ImageLoader.decodeScaled on 200x200 doubles scale while the shorter
        // side over the next scale stays at least 50: 200/2=100 and 200/4=50 pass, 200/8=25 fails,
        // so inSampleSize 4 gives width 50.
        assertEquals(50, thumbnailWidth(row(1, "picture.png")));

        // A refreshed pane makes its thumbnails anew.
        picture(picture, 400, 100);
        tap(1, "backRow");
        tap(1, device.getName());
        // Now 400x100: 100/2=50 passes, 100/4=25 fails, so inSampleSize 2 gives width 400/2=200; a
        // cached 50-wide bitmap would fail this.
        assertEquals(200, thumbnailWidth(row(1, "picture.png")));
    }

    @Test
    public void tappingAFileChecksItAndClearsTheOtherPane() throws IOException {
        File device = device("pick", NOW);
        file(device, "a.txt", 10, NOW);
        start();
        tap(1, device.getName());
        tap(2, device.getName());
        tap(2, "a.txt");
        // Only the tapped row is checked.
        assertEquals(1, list(2).getCheckedItemCount());
        tap(1, "a.txt");
        assertEquals(1, list(1).getCheckedItemCount());
        // Checking a file in one pane clears the check in the other.
        assertEquals(0, list(2).getCheckedItemCount());
        tap(2, "a.txt");
        assertEquals(0, list(1).getCheckedItemCount());
    }

    @Test
    public void copyUpCopiesPane2FileIntoPane1Device() throws Exception {
        // Copy up takes the checked file of pane 2 into pane 1's device.
        copies(2, 1, R.id.copy_up_button);
    }

    @Test
    public void copyDownCopiesPane1FileIntoPane2Device() throws Exception {
        copies(1, 2, R.id.copy_down_button);
    }

    @Test
    public void deleteRemovesTheCheckedFileAfterYes() throws IOException {
        File device = device("del", NOW);
        File one = file(device, "one.txt", 10, NOW);
        File two = file(device, "two.txt", 10, NOW);
        start();
        for (int pane = 1; pane <= 2; pane++) {
            // Each pass deletes a different file, so pane 2 still finds its own file after pane
            // 1's delete.
            File gone = pane == 1 ? one : two;
            tap(pane, device.getName());
            tap(pane, gone.getName());
            press(R.id.delete_button);
            assertEquals("DELETE FILE", dialogTitle());
            // No leaves the file in place.
            answer(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(gone.exists());
            press(R.id.delete_button);
            answer(DialogInterface.BUTTON_POSITIVE);
            assertFalse(gone.exists());
            assertFalse(names(pane).contains(gone.getName()));
        }
    }

    @Test
    public void previewHandsTheFileToAViewer() throws IOException {
        File device = device("view", NOW);
        File notes = file(device, "notes.txt", 10, NOW);
        start();
        tap(2, device.getName());
        tap(2, notes.getName());
        press(R.id.preview_button);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(notes), view.getData());

        // A file of pane 1 that can no longer be read.
        tap(1, device.getName());
        tap(1, notes.getName());
        // The row is still listed but the file is gone, so preview must show File Error and start
        // no activity.
        notes.delete();
        press(R.id.preview_button);
        assertEquals("File Error", dialogTitle());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        start();
        // Goes through the activity's menu item handling.
        shadowOf(page).clickMenuItem(R.id.action_about);
        String message = dialogMessage();
        assertTrue(message.contains("APP NAME : " + APP_FOLDER));
        assertTrue(message.contains("VERSION : 1.0"));
    }

    @Test
    public void backKeyAsksBeforeClosing() {
        start();
        // onKeyDown returns true: the back key is taken, not passed on.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Closing APP", dialogTitle());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(page.isFinishing());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
    }

    @Test
    public void bannerIsRequestedAgainAfterRecreationOnlyWhenOneWasFetched() {
        start();
        controller.recreate();
        assertEquals(2, fetches());

        // Cleared so only the activity built from noBanner is counted.
        ShadowLog.clear();
        Bundle noBanner = new Bundle();
        noBanner.putBoolean(MainPage.STATE_PERSIST_STANDARD, false);
        Robolectric.buildActivity(MainPage.class).setup(noBanner);
        assertEquals(0, fetches());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void copyUpRefusals() throws IOException {
        // fromWord and toWord name the windows in the messages: copy up takes from the second
        // window into the first.
        refusals(2, 1, R.id.copy_up_button, "second", "first");
    }

    @Test
    public void copyDownRefusals() throws IOException {
        refusals(1, 2, R.id.copy_down_button, "first", "second");
    }

    @Test
    public void deleteAndPreviewWithNothingChecked() {
        start();
        press(R.id.delete_button);
        assertEquals("Choose a file to delete.", dialogMessage());
        press(R.id.preview_button);
        assertEquals("Select a file to preview.", dialogMessage());
    }

    @Test
    public void panesSortEntriesThatShareTimes() throws IOException {
        File device = device("eq", NOW);
        // 100 entries whose times take three values, in the order that the folder lists them.
        for (int i = 0; i < 100; i++) {
            // These lie in /storage itself, not in a device folder, so they are added to made one
            // by one.
            made.add(file(STORAGE, "fgtest-eq" + i, 1, NOW));
        }
        int i = 0;
        for (File entry : STORAGE.listFiles()) {
            if (entry.getName().startsWith("fgtest-")) {
                // Times follow listing order as i % 3 gives 0, 1, 2, 0, ..., so equal times are
                // spread through the listing, never grouped.
                entry.setLastModified(NOW - 1000L * (i++ % 3));
            }
        }
        start();
        for (int pane = 1; pane <= 2; pane++) {
            assertNewestFirst(pane);
            tap(pane, device.getName());
            // Sorting is checked again after the root is listed anew on the way back.
            tap(pane, "backRow");
            assertNewestFirst(pane);
        }
    }

    // ---- helpers ----

    private void copies(int from, int to, int button) throws Exception {
        File source = device("src", NOW);
        File target = device("dst", NOW);
        File folder = folder(target, APP_FOLDER, NOW);
        // 20,000,000 bytes from a seeded Random, the same bytes each run, compared byte for byte
        // after the copy.
        byte[] content = new byte[20000000];
        new Random(1).nextBytes(content);
        File file = new File(source, "data.bin");
        Files.write(file.toPath(), content);
        start();
        tap(to, target.getName());
        // The to pane opens the device and then its FileGuy Lite folder, which is where the copy
        // is read back.
        tap(to, APP_FOLDER);
        tap(from, source.getName());
        tap(from, file.getName());
        press(button);
        assertEquals("Copy File", dialogTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        // After Yes the latest dialog is a ProgressDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertArrayEquals(content, Files.readAllBytes(new File(folder, file.getName()).toPath()));
        assertTrue(names(to).contains(file.getName()));
        // A copy that fails (the folder is gone by Yes) still closes its progress dialog.
        new File(folder, file.getName()).delete();
        press(button);
        // Removed between the confirm dialog and Yes, so the copy fails only after it has begun.
        delete(folder);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(page.barProgressDialog.isShowing());
    }

    private void refusals(int from, int to, int button, String fromWord, String toWord) throws IOException {
        File source = device("src", NOW);
        File target = device("dst", NOW);
        File file = file(source, "a.txt", 10, NOW);
        File there = file(source, "there.txt", 10, NOW);
        File big = new File(source, "big.bin");
        // setLength makes the file 1 GiB (1073741824 bytes) larger than the usable space of
        // /storage without writing its bytes.
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            sparse.setLength(STORAGE.getUsableSpace() + (1L << 30));
        }
        // A file of the same name already in the target's app folder.
        file(folder(target, APP_FOLDER, NOW), there.getName(), 10, NOW);
        start();
        // Nothing is checked yet; each later step fixes what the previous message named, so the
        // next refusal shows.
        press(button);
        assertEquals("Choose a file to copy from the " + fromWord + " window.", dialogMessage());
        tap(from, source.getName());
        tap(from, file.getName());
        press(button);
        assertEquals("Choose a storage device from the " + toWord + " window.", dialogMessage());
        tap(to, target.getName());
        // Only the from pane's check changes; the to pane stays on the target device.
        tap(from, there.getName());
        press(button);
        assertEquals("This file already exists here.", dialogMessage());
        tap(from, big.getName());
        press(button);
        assertTrue(dialogMessage().startsWith("Not enough available storage on target device."));
        tap(from, file.getName());
        // The target device folder is gone, so nothing can be written there.
        delete(target);
        press(button);
        assertEquals("Unable to write to the destination. It may be Read-Only.", dialogMessage());
        // The source file is gone, so the checked file can't be copied.
        file.delete();
        press(button);
        assertEquals("Unable to copy this file.", dialogMessage());
    }

    private void assertNewestFirst(int pane) {
        List<File> files = files(pane);
        for (int i = 1; i < files.size(); i++) {
            // >= lets entries with equal times stand in any order.
            assertTrue(files.get(i - 1).lastModified() >= files.get(i).lastModified());
        }
    }

    private void start() {
        // setup takes the activity through creation to resumed.
        controller = Robolectric.buildActivity(MainPage.class).setup();
        page = controller.get();
    }

    private ListView list(int pane) {
        return page.findViewById(pane == 1 ? R.id.dev_1_list : R.id.dev_2_list);
    }

    private String label(int pane) {
        return ((TextView) page.findViewById(pane == 1 ? R.id.dev_1_label : R.id.dev_2_label)).getText().toString();
    }

    private String target(int pane) {
        // Read straight from MainPage's fields.
        return pane == 1 ? page.dev1Target : page.dev2Target;
    }

    // The rows that a pane shows, as MainPage reads them.
    private List<File> files(int pane) {
        return pane == 1 ? page.dev1Files : page.dev2Files;
    }

    private List<String> names(int pane) {
        List<String> names = new ArrayList<>();
        for (File file : files(pane)) {
            names.add(file.getName());
        }
        return names;
    }

    private void tap(int pane, String name) {
        int position = names(pane).indexOf(name);
        // Fails with the row's name as message when the pane doesn't list it.
        assertTrue(name, position >= 0);
        // performItemClick runs the list's item click listener; no row view is passed.
        list(pane).performItemClick(null, position, position);
        // Lets tasks the click queued on the main looper run before the caller checks.
        idle();
    }

    private View row(int pane, String name) {
        // Builds a new row from the adapter, not the one on screen, so its views show what the
        // adapter sets now.
        return list(pane).getAdapter().getView(names(pane).indexOf(name), null, list(pane));
    }

    private static int icon(View row) {
        // The resource id the icon's drawable was loaded from.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static int thumbnailWidth(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void press(int button) {
        page.findViewById(button).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void answer(int which) {
        // which is one of DialogInterface's button constants, such as BUTTON_POSITIVE for Yes.
        dialog().getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int fetches() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainPage")) {
            // Counts only messages equal to "Fetching banner ad" under the MainPage tag.
            count += item.msg.equals("Fetching banner ad") ? 1 : 0;
        }
        return count;
    }

    private File device(String name, long time) {
        File device = new File(STORAGE, "fgtest-" + name);
        made.add(device);
        return folder(STORAGE, device.getName(), time);
    }

    private static File folder(File parent, String name, long time) {
        File folder = new File(parent, name);
        // mkdirs returns false for a folder that already exists, so a leftover from another run
        // fails here.
        assertTrue(folder.mkdirs());
        folder.setLastModified(time);
        return folder;
    }

    private static File file(File parent, String name, int size, long time) throws IOException {
        File file = new File(parent, name);
        Files.write(file.toPath(), new byte[size]);
        // Set after writing, since writing the bytes sets the time to now.
        file.setLastModified(time);
        return file;
    }

    private static File picture(File file, int width, int height) throws IOException {
        // A black PNG of the given size, replacing any earlier picture at file.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
