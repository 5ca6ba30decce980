/*
 * Runs a two-pane file manager in which each list starts at /storage, and the first folder opened
 * below /storage becomes that pane's target device. Row taps open folders, check a file, or step
 * back through a "backRow" placeholder. The buttons call checklist methods that test the checked
 * file against the other pane's target before a confirmation dialog runs the copy or delete.
 * Copies go through the shared src and dst fields: a checklist sets them and transferFile reads
 * them on a worker thread, so a checklist must run before each transfer. A banner ad is fetched at
 * creation and retried on error, and the saved state records whether to fetch again after
 * recreation.
 */
package com.renvalio.fileguy_lite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Pane state is kept in paired fields: dev1 belongs to the first list and dev2 to the second, and
 * each navigation method has one copy per pane.
 */
public class MainPage extends AppCompatActivity {

    /** Flurry Ads Implementation */
    String FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";
    private RelativeLayout mBanner;
    private FlurryAdBanner mFlurryAdBanner = null;
    /**
     * Ad space name passed to each new banner in requestAd.
     */
    private String mAdSpaceName = "top_banner";
    // Constant used to save state across orientation changes
    public static final String STATE_PERSIST_STANDARD
            = "com.station_1.fileguy_ads.persiststandard";
    // Flag to save state (e.g., when the screen orientation changes).
    private boolean mShouldRestoreStandardBanner;
    // Tag used to filter LogCat messages
    private static final String TAG = MainPage.class.getSimpleName();

    /**
     * Both adapters are created once in onCreate and reused; updateDev1 and updateDev2 swap their
     * data rather than building new adapters.
     */
    CustomListAdapter dev1Adapter, dev2Adapter;
    /**
     * dev1Path and dev2Path hold the folder each pane shows. dev1Target and dev2Target hold the
     * folder opened directly from /storage and are null while the pane is at /storage. appFolder
     * is the name of the subfolder created on the target for copies.
     */
    String dev1Path, dev2Path, dev1Target, dev2Target, appFolder;
    /**
     * Row lists behind the adapters; checked positions from the ListViews index straight into
     * them, and below /storage index 0 is the backRow placeholder.
     */
    ArrayList<File> dev1Files, dev2Files;
    /**
     * src and dst are filled by a copy checklist and read by transferFile, so they always describe
     * the last copy that was checked.
     */
    File dev1Dir, dev2Dir, src, dst;
    /**
     * Reset to true at the start of each checklist; the first failing check clears it, so only
     * that check's message is shown.
     */
    boolean allClear;
    TextView dev1Label, dev2Label;
    /**
     * Stacks of first-visible positions: entering a folder pushes one, and tapping backRow pops it
     * to restore the parent's scroll.
     */
    List<Integer> dev1Scroll, dev2Scroll;
    /**
     * First visible row when a file was last tapped in each pane; it is reapplied after a copy or
     * delete reloads that list.
     */
    int dev1CurScroll, dev2CurScroll;
    ListView dev1List, dev2List;
    /**
     * Created anew for each transfer and dismissed by the worker thread when it ends, whether or
     * not the copy succeeded.
     */
    ProgressDialog barProgressDialog;
    Thread thr;


    /**
     * Shows an info dialog with the app name and version from string resources plus a creators
     * line; the button's empty handler only lets the dialog close.
     */
    public void about() {

        String appName = "APP NAME : "+getString(R.string.app_name);
        String appVer = "VERSION : "+getString(R.string.version_name);

        String creator1 = "CREATORS : Alex Rivera and Sam Taylor";

        String creator2 = "";

        // The second setIcon call replaces the first, so the dialog shows the app's own icon.
        AlertDialog alertDialog = new AlertDialog.Builder(MainPage.this).

                setIcon(android.R.drawable.ic_dialog_info).setCancelable(true).

                setIcon(R.drawable.fileguy_white_icon_60).

                setTitle("About FileGuy").

                setMessage(appName+"\n"+appVer+"\n"+creator1+"\n"+creator2+"\n").

                setPositiveButton("Back to File Sorcery...", new DialogInterface.OnClickListener()

                        {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();

    }

    /**
     * Dispatches the four buttons by view id and plays a click sound before each action.
     */
    public void buttonClicked(View v) {
        switch(v.getId()) {
            case R.id.copy_up_button:
                v.playSoundEffect(SoundEffectConstants.CLICK);
                copyUpChecklist();
                break;
            case R.id.preview_button:
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // getSelectedFile shows its own dialog when nothing usable is checked and then
                // returns null; preview catches the resulting exception, so nothing opens.
                File f = getSelectedFile();
                preview(f);
                break;
            case R.id.copy_down_button:
                v.playSoundEffect(SoundEffectConstants.CLICK);
                copyDownChecklist();
                break;
            case R.id.delete_button:
                v.playSoundEffect(SoundEffectConstants.CLICK);
                deleteChecklist();
                break;
        }
    }

    /**
     * Checks whether the file checked in the second list can be copied into appFolder on the first
     * pane's target device. Each check fills a flag, then an else-if chain reports only the first
     * failure, in this order: nothing checked, unreadable, no target device, not writable, no
     * room, already present. Only when every check passes does a confirmation dialog run
     * transferFile and reload the first pane.
     */
    public void copyUpChecklist() {

        this.allClear = true;
        boolean fileSelected = false;
        boolean fileReadable = false;
        boolean deviceSelected = false;
        boolean deviceWritable = false;
        boolean deviceHasRoom = false;
        boolean fileExists = true;
        long fileSize = 0L;
        long deviceRoom = 0;
        String fileName = "";

        String dialogTitle = "";
        String dialogMessage = "";
        File dstDir = new File("/");

        try {
            // Exactly one checked item is required; in single-choice mode the count is 0 or 1.
            if (this.dev2List.getCheckedItemCount() == 1) {
                fileSelected = true;
                File srcTemp = this.dev2Files.get(this.dev2List.getCheckedItemPosition());
                fileReadable = srcTemp.canRead();
                // A null dev1Target means the first pane is at /storage, so no device has been
                // chosen and deviceSelected stays false.
                if (this.dev1Target != null && fileReadable) {
                    fileSize = srcTemp.length();
                    fileName = srcTemp.getName();
                    // Stored in the field so that transferFile can read it after confirmation.
                    this.src = srcTemp;
                    deviceSelected = true;

                    File dstTemp = new File(this.dev1Target);
                    deviceWritable = dstTemp.canWrite();
                    deviceRoom = dstTemp.getUsableSpace();
                    // The comparison is strict, so a file exactly as large as the free space is
                    // refused; for example, 5,000 bytes against 5,000 usable bytes fails the room
                    // check.
                    if (fileSize < deviceRoom) {
                        deviceHasRoom = true;
                    }

                    dstDir = new File(dstTemp, this.appFolder);
                    if (!dstDir.isDirectory()) {
                        // When the folder is missing, writability becomes the result of creating
                        // it, replacing the answer for the device root.
                        deviceWritable = dstDir.mkdir();
                    }

                    this.dst = new File(dstDir, this.src.getName());
                    // A file of the same name already at the destination blocks the copy instead
                    // of being overwritten.
                    fileExists = this.dst.exists();

                }
            }} catch (Exception e) {e.printStackTrace();}

        // Each branch also requires allClear, so once one check has failed the later ones in the
        // chain are skipped.
        if (this.allClear && !fileSelected) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Choose a file to copy from the second window.";
            this.allClear = false;
        }
        else if (this.allClear && !fileReadable) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Unable to copy this file.";
            this.allClear = false;
        }
        else if (this.allClear && !deviceSelected) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Choose a storage device from the first window.";
            this.allClear = false;
        }
        else if ((this.allClear && !deviceWritable) || (this.allClear &&! dstDir.canWrite())) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Unable to write to the destination. It may be Read-Only.";
            this.allClear = false;
        }
        else if (this.allClear && !deviceHasRoom) {
            String line1 = "Not enough available storage on target device. ";
            // Sizes are shown in whole kilobytes by integer division, so 1,535 bytes shows as 1KB.
            String line2 = "Available: "+deviceRoom/1024+"KB";
            String line3 = "Required: "+ fileSize/1024+"KB";
            dialogTitle = "Hold on there Chief...";
            dialogMessage = line1+"\n"+line2+"\n"+line3;
            this.allClear = false;
        }
        else if (this.allClear && fileExists) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "This file already exists here.";
            this.allClear = false;
        }

        // This error dialog cannot be cancelled by touching outside it; its Okay handler does
        // nothing beyond closing it.
        if (!this.allClear) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setCancelable(false)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        if (this.allClear) {

            String line1 = "Copy: "+fileName+" ["+fileSize/1024+"KB]";
            String line2 = "To: "+dstDir.getPath()+" ["+deviceRoom/1024+"KB]";
            dialogMessage = line1+"\n"+"\n"+line2;

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Copy File")
                    .setMessage(dialogMessage)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // transferFile returns only after waiting on the worker thread, so the
                        // first pane is reloaded after the copy and the new file appears; the
                        // stored scroll is then restored.
                        public void onClick(DialogInterface dialog, int which) {
                            transferFile();
                            updateDev1(dev1Path);
                            dev1List.setSelection(dev1CurScroll);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    /**
     * Mirrors copyUpChecklist in the other direction: the file checked in the first list is tested
     * against the second pane's target, and on confirmation the second pane is reloaded. Here
     * exceptions are not caught, and the app folder is created only when the device root reports
     * writable, without using the result of mkdir.
     */
    public void copyDownChecklist() {

        this.allClear = true;
        boolean fileSelected = false;
        boolean fileReadable = false;
        boolean deviceSelected = false;
        boolean deviceWritable = false;
        boolean deviceHasRoom = false;
        boolean fileExists = true;
        long fileSize = 0L;
        long deviceRoom = 0;
        String fileName = "";

        String dialogTitle = "";
        String dialogMessage = "";
        File dstDir = new File("/");

        if (this.dev1List.getCheckedItemCount() == 1) {
            fileSelected = true;
            File srcTemp = this.dev1Files.get(this.dev1List.getCheckedItemPosition());
            fileReadable = srcTemp.canRead();
            if (this.dev2Target != null && fileReadable) {
                fileSize = srcTemp.length();
                fileName = srcTemp.getName();
                this.src = srcTemp;
                deviceSelected = true;

                File dstTemp = new File(this.dev2Target);
                deviceWritable = dstTemp.canWrite();
                deviceRoom = dstTemp.getUsableSpace();
                if (fileSize < deviceRoom) {
                    deviceHasRoom = true;
                }

                dstDir = new File(dstTemp, this.appFolder);
                // Creation is skipped on a read-only root; the later dstDir.canWrite check then
                // reports the folder as not writable.
                if (!dstDir.isDirectory() && deviceWritable) {
                    dstDir.mkdir();
                }

                this.dst = new File(dstDir, this.src.getName());
                fileExists = this.dst.exists();

            }
        }

        if (this.allClear && !fileSelected) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Choose a file to copy from the first window.";
            this.allClear = false;
        }
        else if (this.allClear && !fileReadable) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Unable to copy this file.";
            this.allClear = false;
        }
        else if (this.allClear && !deviceSelected) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Choose a storage device from the second window.";
            this.allClear = false;
        }
        else if ((this.allClear && !deviceWritable) || (this.allClear &&! dstDir.canWrite())) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Unable to write to the destination. It may be Read-Only.";
            this.allClear = false;
        }
        else if (this.allClear && !deviceHasRoom) {
            String line1 = "Not enough available storage on target device. ";
            String line2 = "Available: "+deviceRoom/1024+"KB";
            String line3 = "Required: "+ fileSize/1024+"KB";
            dialogTitle = "Hold on there Chief...";
            dialogMessage = line1+"\n"+line2+"\n"+line3;
            this.allClear = false;
        }
        else if (this.allClear && fileExists) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "This file already exists here.";
            this.allClear = false;
        }

        if (!this.allClear) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setCancelable(false)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        if (this.allClear) {

            String line1 = "Copy: "+fileName+" ["+fileSize/1024+"KB]";
            String line2 = "To: "+dstDir.getPath()+" ["+deviceRoom/1024+"KB]";
            dialogMessage = line1+"\n"+"\n"+line2;

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Copy File")
                    .setMessage(dialogMessage)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            transferFile();
                            updateDev2(dev2Path);
                            dev2List.setSelection(dev2CurScroll);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    /**
     * Deletes the single checked file from whichever pane has one, and looks at the first pane
     * first. Only a missing selection or an unreadable file blocks it, and the confirmation shows
     * the name and the size in kilobytes.
     */
    public void deleteChecklist() {

        int count1 = this.dev1List.getCheckedItemCount();
        int count2 = this.dev2List.getCheckedItemCount();

        this.allClear = true;
        boolean fileSelected = false;
        boolean fileReadable = false;
        long fileSize = 0L;
        String fileName = "";
        String dialogTitle = "";
        String dialogMessage = "";
        File srcTemp;
        ArrayList<File> devFiles = new ArrayList<>();
        // Defaults to the first list so that the check below has a list to query even when neither
        // pane has a selection.
        ListView devList = this.dev1List;

        if (count1 == 1) {
            devFiles = this.dev1Files;
            devList = this.dev1List;
            fileSelected = true;
        }
        else if (count2 == 1) {
            devFiles = this.dev2Files;
            devList = this.dev2List;
            fileSelected = true;
        }

        // When neither count is 1, devList is the first list with nothing checked, so this block
        // is skipped and fileReadable stays false.
        if (devList.getCheckedItemCount() == 1) {
            srcTemp = devFiles.get(devList.getCheckedItemPosition());
            fileReadable = srcTemp.canRead();
            if (fileReadable) {
                fileSize = srcTemp.length();
                fileName = srcTemp.getName();
            }
        }

        if (this.allClear && !fileSelected) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Choose a file to delete.";
            this.allClear = false;
        }
        else if (this.allClear && !fileReadable) {
            dialogTitle = "Hold on there Chief...";
            dialogMessage = "Unable to access this file.";
            this.allClear = false;
        }
        if (!this.allClear) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setCancelable(false)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
        if (this.allClear) {

            dialogMessage = "Deleting: "+fileName+" ["+fileSize/1024+"KB]";

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("DELETE FILE")
                    .setMessage(dialogMessage)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Looks up which pane is checked again at confirmation time and deletes
                        // that entry. It then reloads that pane at its current path and restores
                        // the scroll from its last file tap; the result of delete is not
                        // inspected.
                        public void onClick(DialogInterface dialog, int which) {
                            if (dev1List.getCheckedItemCount() == 1) {
                                dev1Files.get(dev1List.getCheckedItemPosition()).delete();
                                updateDev1(dev1Path);
                                dev1List.setSelection(dev1CurScroll);
                            }
                            else {
                                dev2Files.get(dev2List.getCheckedItemPosition()).delete();
                                updateDev2(dev2Path);
                                dev2List.setSelection(dev2CurScroll);
                            }
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();

        }
    }

    /**
     * Opens the file with an ACTION_VIEW intent whose type comes from the file's extension through
     * MimeTypeMap, followed by a coarse override. Any exception, including one from a null file,
     * is printed and no preview opens.
     */
    public void preview(File f) {
        try {

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            File file = new File(f.getAbsolutePath());

            // getFileExtensionFromUrl works on the file URI string; an extension MimeTypeMap does
            // not know leaves mimeType null.
            String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            // Takes the text after the last dot; with no dot, lastIndexOf gives -1, so the whole
            // name is used.
            String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);

            if (ext.contains("video"))
            {
                mimeType = "video/*";
            }
            else if (ext.contains("audio"))
            {
                mimeType = "audio/*";
            }
            else if (ext.contains("image"))
            {
                mimeType = "image/*";
            }
            else if (ext.contains("text"))
            {
                mimeType = "text/*";
            }
            else if (ext.contains("application"))
            {
                mimeType = "application/*";
            }
            else if (ext.contains("MP4"))
            {
                mimeType = "video/*";
            }

            myIntent.setDataAndType(Uri.fromFile(file), mimeType);

            // If no installed activity handles this data and type, setData replaces it with just
            // the file URI, which clears the type, and a chooser with a prompt title is shown
            // instead.
            if (myIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(myIntent);
            }
            else {
                myIntent.setData(Uri.fromFile(file));
                startActivity(Intent.createChooser(myIntent,"Download an App that can play this file type."));
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Returns the file checked in the first pane if there is one, otherwise the one checked in the
     * second pane, otherwise null. A checked first-pane file that cannot be read triggers
     * accessError and returns null; with nothing checked in either pane, a prompt dialog is shown.
     */
    public File getSelectedFile() {

        File aFile = null;
        int count1 = this.dev1List.getCheckedItemCount();
        int count2 = this.dev2List.getCheckedItemCount();

        if (count1 == 1) {

            int filePos = this.dev1List.getCheckedItemPosition();
            File tempFile = this.dev1Files.get(filePos);
            if (tempFile.canRead()) {
                aFile = tempFile;
            }
            else {accessError();}
        }

        else if (count2 == 1) {

            int filePos = this.dev2List.getCheckedItemPosition();
            aFile = this.dev2Files.get(filePos);
        }

        else if (count1 == 0 && count2 == 0) {

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Hold on Chief...")
                    .setMessage("Select a file to preview.")
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

        }
        return (aFile);
    }

    /**
     * General error dialog, used when a checked file cannot be read.
     */
    public void accessError() {

        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).
                setTitle("File Error").
                setMessage("Unable to access this file.").
                setPositiveButton("Okay", new DialogInterface.OnClickListener()

                        {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();

    }

    /**
     * Sets up ads, then builds both panes at /storage with their adapters and click listeners, and
     * finally looks up the path labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);

        /** Flurry Ads Implementation */
        // Configure Flurry.
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setLogLevel(Log.VERBOSE);
        FlurryAgent.setLogEvents(true);
        // Initialize Flurry with an API key.
        FlurryAgent.init(this, FLURRY_APIKEY);

        // On recreation a banner is requested only if the saved flag says one had been fetched; a
        // fresh start always requests one.
        if (savedInstanceState != null) {
            this.mShouldRestoreStandardBanner = savedInstanceState.getBoolean(
                    STATE_PERSIST_STANDARD, false);
            if (this.mShouldRestoreStandardBanner) {
                requestAd();
            }
        } else {
            requestAd();
        }

        // Read installed application name from strings.xml
        this.appFolder = getString(R.string.app_name);

        this.dev1Scroll = new ArrayList<>();
        this.dev2Scroll = new ArrayList<>();

        // Initialize the first listview
        this.dev1Path = "/storage";
        this.dev1Dir = new File(this.dev1Path);

        this.dev1Files = new ArrayList<>(Arrays.asList(this.dev1Dir.listFiles()));
        for (int i = 0; i < this.dev1Files.size(); i++) {
            if (this.dev1Files.get(i) == null) {this.dev1Files.remove(i);}
        }
        // Sort files from newest to oldest
        Collections.sort(this.dev1Files, new Comparator<File>() {
            // Sorts newest first: when file1 is older, 1 is returned so it goes after file2, and
            // equal times give 0; for example, times 100 and 200 end up ordered 200 then 100.
            public int compare(File file1, File file2) {
                Date d1 = new Date(file1.lastModified());
                Date d2 = new Date(file2.lastModified());
                return d1.compareTo(d2) < 0 ? 1 : d2.compareTo(d1) < 0 ? -1 : 0;
            }
        });

        // Initialize the 1st listview
        this.dev1Adapter = new CustomListAdapter(this, this.dev1Files);
        this.dev1List = this.findViewById(R.id.dev_1_list);
        this.dev1List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.dev1List.setAdapter(this.dev1Adapter);

        // Handles row taps in the first pane. The backRow placeholder at position 0 opens the
        // parent folder and pops the saved scroll. A folder pushes the current scroll and is
        // opened. A file records the scroll and clears the second pane's check, so only one pane
        // holds a selection.
        this.dev1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                // Checking the name as well as position 0 stops a real first row at /storage,
                // where no placeholder is added, from being taken as the back entry.
                if (position == 0 && dev1Files.get(position).getName().equals("backRow")) {
                    updateDev1(dev1Dir.getParent());
                    // Restores the scroll saved when this folder was entered, once the list has
                    // been reloaded with the parent's rows.
                    dev1List.setSelection(dev1Scroll.get(dev1Scroll.size() - 1));
                    dev1Scroll.remove(dev1Scroll.size() - 1);
                } else {
                    if (dev1Files.get(position).isDirectory()) {
                        dev1Scroll.add(dev1List.getFirstVisiblePosition());
                        updateDev1(dev1Files.get(position).getPath());
                    } else if (dev1Files.get(position).isFile()) {
                        dev1CurScroll = dev1List.getFirstVisiblePosition();
                        // Clearing the other pane stops getSelectedFile and deleteChecklist, which
                        // look at the first pane first, from acting on an old check.
                        dev2List.clearChoices();
                        dev2Adapter.notifyDataSetChanged();
                        dev1SlideShow(v);
                    }
                }
            }
        });

        // Initialize the second listview
        this.dev2Path = "/storage";
        this.dev2Dir = new File(this.dev2Path);

        this.dev2Files = new ArrayList<>(Arrays.asList(this.dev2Dir.listFiles()));
        for (int i = 0; i < this.dev2Files.size(); i++) {
            if (this.dev2Files.get(i) == null) {this.dev2Files.remove(i);}
        }
        // Sort files from newest to oldest
        Collections.sort(this.dev2Files, new Comparator<File>() {
            public int compare(File file1, File file2) {
                Date d1 = new Date(file1.lastModified());
                Date d2 = new Date(file2.lastModified());
                return d1.compareTo(d2) < 0 ? 1 : d2.compareTo(d1) < 0 ? -1 : 0;
            }
        });

        // Initialize the 2nd listview
        this.dev2Adapter = new CustomListAdapter(this, this.dev2Files);
        this.dev2List = this.findViewById(R.id.dev_2_list);
        this.dev2List.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.dev2List.setAdapter(this.dev2Adapter);

        // Navigates the same way as the first pane, but a file tap clears the first pane's check
        // and calls no slideshow method.
        this.dev2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                if (position == 0 && dev2Files.get(position).getName().equals("backRow")) {
                    updateDev2(dev2Dir.getParent());
                    dev2List.setSelection(dev2Scroll.get(dev2Scroll.size() - 1));
                    dev2Scroll.remove(dev2Scroll.size() - 1);
                } else {
                    if (dev2Files.get(position).isDirectory()) {
                        dev2Scroll.add(dev2List.getFirstVisiblePosition());
                        updateDev2(dev2Files.get(position).getPath());
                    } else if (dev2Files.get(position).isFile()) {
                        dev2CurScroll = dev2List.getFirstVisiblePosition();
                        dev1List.clearChoices();
                        dev1Adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // ListView labels showing the current path
        this.dev1Label = this.findViewById(R.id.dev_1_label);
        this.dev2Label = this.findViewById(R.id.dev_2_label);
    }

    /**
     * Intercepts the back key to ask before finishing; returning true consumes the key, so the
     * default back action does not run. Other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).
                    setTitle("Closing APP").
                    setMessage("Are you sure you want to EXIT?").
                    setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {

                            finish();

                        }
                    }).setNegativeButton("No", null).show();

            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads the first pane at path: it updates the target device, label and folder, lists the
     * readable entries newest first, adds backRow at the top below /storage, and resets the
     * adapter with no row checked.
     */
    public void updateDev1(String path) {

        // The target is set only when leaving /storage, so it stays on the device folder while the
        // user goes deeper. For example, /storage to /storage/sdcard1 sets the target; opening
        // /storage/sdcard1/DCIM keeps it; returning to /storage sets it to null.
        if (this.dev1Path.equals("/storage")) {this.dev1Target = path;}
        else if (path.equals("/storage")) {this.dev1Target = null;}

        this.dev1Label.setText(path);
        this.dev1Path = path;
        this.dev1Dir = new File(this.dev1Path);

        // A null listing, as for an unreadable path or one that is not a folder, empties the row
        // list instead of replacing it.
        if (this.dev1Dir.listFiles() != null) {

            this.dev1Files = new ArrayList<>(Arrays.asList(this.dev1Dir.listFiles()));

            // Remove directories that can't be read from data
            for (int i = 0; i < this.dev1Files.size(); i++) {
                // Subfolders whose listing is null are dropped, and i is decremented so that the
                // element shifted into slot i is checked too.
                if (this.dev1Files.get(i).isDirectory() && this.dev1Files.get(i).listFiles()==null) {
                    this.dev1Files.remove(i);
                    i--;}
            }

            Collections.sort(this.dev1Files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    Date d1 = new Date(file1.lastModified());
                    Date d2 = new Date(file2.lastModified());
                    return d1.compareTo(d2) < 0 ? 1 : d2.compareTo(d1) < 0 ? -1 : 0;
                }
            });

        }
        else {this.dev1Files.clear();}

        // The placeholder is a File named backRow inside the shown folder; it need not exist on
        // disk, and the row click handler spots it by name at position 0.
        if (!this.dev1Path.equals("/storage")) {// Add Back to data
            File backRow = new File(path, "backRow");
            this.dev1Files.add(0, backRow);
        }

        // Clears the adapter's image cache and redraws the visible rows before the new data is
        // set.
        this.dev1Adapter.imageLoader.clearCache();
        this.dev1List.invalidateViews();

        this.dev1List.clearChoices();
        this.dev1Adapter.setData(this.dev1Files);
        this.dev1Adapter.notifyDataSetChanged();
        // Attaching the adapter again makes the list rebuild from the new rows.
        this.dev1List.setAdapter(this.dev1Adapter);

    }
    /**
     * Second-pane copy of updateDev1, with the same target rule and backRow placeholder.
     */
    public void updateDev2(String path) {

        if (this.dev2Path.equals("/storage")) {this.dev2Target = path;}
        else if (path.equals("/storage")) {this.dev2Target = null;}

        this.dev2Label.setText(path);
        this.dev2Path = path;
        this.dev2Dir = new File(this.dev2Path);

        if (this.dev2Dir.listFiles() != null) {

            this.dev2Files = new ArrayList<>(Arrays.asList(this.dev2Dir.listFiles()));

            // Remove directories that can't be read from data
            for (int i = 0; i < this.dev2Files.size(); i++) {
                if (this.dev2Files.get(i).isDirectory() && this.dev2Files.get(i).listFiles()==null) {
                    this.dev2Files.remove(i);
                    i--;}
            }

            Collections.sort(this.dev2Files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    Date d1 = new Date(file1.lastModified());
                    Date d2 = new Date(file2.lastModified());
                    return d1.compareTo(d2) < 0 ? 1 : d2.compareTo(d1) < 0 ? -1 : 0;
                }
            });

        }
        else {this.dev2Files.clear();}

        if (!this.dev2Path.equals("/storage")) {// Add Back to data
            File backRow = new File(path, "backRow");
            this.dev2Files.add(0, backRow);
        }

        this.dev2Adapter.imageLoader.clearCache();
        this.dev2List.invalidateViews();

        this.dev2List.clearChoices();
        this.dev2Adapter.setData(this.dev2Files);
        this.dev2Adapter.notifyDataSetChanged();
        this.dev2List.setAdapter(this.dev2Adapter);

    }

    /**
     * Copies src to dst on a worker thread in 101 channel transfers while a horizontal progress
     * dialog shows the percentage. The calling thread then waits in 2-second joins, up to 4000 of
     * them, so it returns once the copy ends or that bound is reached.
     */
    public void transferFile() {

        this.barProgressDialog = new ProgressDialog(this);
        this.barProgressDialog.setMessage("Copying File...");
        this.barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.barProgressDialog.setIndeterminate(false);
        this.barProgressDialog.setProgress(0);
        this.barProgressDialog.setMax(100);
        this.barProgressDialog.setCancelable(false);
        this.barProgressDialog.show();

        thr = new Thread() {
            @Override
            public void run() {
                    // Try-with-resources closes both streams, and the finally block dismisses the
                    // dialog even when an IOException ends the copy.
                    try (FileInputStream inStream = new FileInputStream(src);
                         FileOutputStream outStream = new FileOutputStream(dst)) {
                        FileChannel inChannel = inStream.getChannel();
                        FileChannel outChannel = outStream.getChannel();
                        // One hundredth of the size, truncated, with the last pass taking the
                        // rest. For 1,050 bytes, chunk is 10: passes 0 to 99 copy 10 bytes each at
                        // offsets 0 to 990, and pass 100 copies 50 bytes from offset 1,000. For a
                        // 42-byte file, chunk is 0, so only the last pass copies, all 42 bytes
                        // from offset 0.
                        long chunk = src.length()/100;
                        for ( int i = 0 ; i < 101; i++) {
                            // The last pass copies whatever remains after the 100 equal chunks
                            long count = (i == 100) ? src.length() - i*chunk : chunk;
                            // transferTo reads at the given position without moving the input
                            // channel and writes at the output channel's position, advancing it,
                            // so the chunks are appended in order.
                            inChannel.transferTo(i*chunk, count, outChannel);
                            // i runs from 0 to 100, which matches setMax(100).
                            barProgressDialog.setProgress(i);
                        }
                    }
                    catch (IOException e) {e.printStackTrace();}
                    finally {barProgressDialog.dismiss();}}
        };

        thr.start();

        int attempts = 0;

        try {
            // Each join waits at most 2000 ms; the loop stops when the thread finishes or after
            // 4000 waits.
            while (thr.isAlive() && attempts < 4000){
                thr.join(2000);
                attempts++;
            }
        }catch (Exception e) {e.printStackTrace();}
    }

    public void dev1SlideShow(View view) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_page, menu);
        return true;
    }

    /**
     * Handles the About item; all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_about) {
            about();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new banner in the ad container for the configured ad space, attaches the shared
     * listener and starts a fetch; the listener handles what follows.
     */
    private void requestAd() {
        mBanner = findViewById(R.id.ad_container);
        mFlurryAdBanner = new FlurryAdBanner(this, mBanner, mAdSpaceName);
        mFlurryAdBanner.setListener(mAdBannerListener);
        Log.i(TAG, "Fetching banner ad");
        mFlurryAdBanner.fetchAd();
    }

    /**
     * Only onFetched and onError do anything: a fetch displays the banner and sets the restore
     * flag, while an error clears the flag, destroys the banner and calls requestAd again at once.
     */
    FlurryAdBannerListener mAdBannerListener = new FlurryAdBannerListener()
    {
        @Override
        public void onFetched(FlurryAdBanner flurryAdBanner) {
            mShouldRestoreStandardBanner = true;
            Log.i(TAG, "Banner ad fetched");
            mFlurryAdBanner.displayAd();
        }

        @Override
        public void onRendered(FlurryAdBanner flurryAdBanner) {

        }

        @Override
        public void onShowFullscreen(FlurryAdBanner flurryAdBanner) {

        }

        @Override
        public void onCloseFullscreen(FlurryAdBanner flurryAdBanner) {

        }

        @Override
        public void onAppExit(FlurryAdBanner flurryAdBanner) {

        }

        @Override
        public void onClicked(FlurryAdBanner flurryAdBanner) {

        }

        @Override
        public void onVideoCompleted(FlurryAdBanner flurryAdBanner) {

        }

        @Override
        public void onError(FlurryAdBanner flurryAdBanner, FlurryAdErrorType flurryAdErrorType, int errorCode) {
            Log.e(TAG, "Banner ad load error - Error type: " + flurryAdErrorType + " Code: " + errorCode);
            mShouldRestoreStandardBanner = false;
            // Destroyed before requestAd replaces mFlurryAdBanner with a new instance.
            mFlurryAdBanner.destroy();
            // Request another ad
            requestAd();
        }
    };

    /**
     * Saving the flag lets onCreate skip the ad request after recreation when no banner had
     * loaded.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Remember whether the banner should be requested again after recreation
        outState.putBoolean(STATE_PERSIST_STANDARD, mShouldRestoreStandardBanner);
        super.onSaveInstanceState(outState);
    }

}
