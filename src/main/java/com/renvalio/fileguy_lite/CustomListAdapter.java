/*
 * Turns a list of File objects into rows of the devlist layout, each showing a name, a detail line
 * and an icon. getView reuses or inflates a row and caches its views in a ViewHolder. It then
 * handles one of four cases: a leading "backRow" entry, a directory with its item count, a regular
 * file with its size and modification date, or anything else as a system file. For regular files,
 * the extension is parsed into the shared ext field. getThumb matches it against the per-category
 * lists, handing image and video thumbnails to ImageLoader and setting fixed icons for the other
 * known types. currentFile and ext are overwritten on every bind, so getThumb must run right after
 * they are set for the same row.
 */
package com.renvalio.fileguy_lite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class CustomListAdapter extends ArrayAdapter<File> {

    /**
     * File of the row most recently bound in getView; getThumb reads its path.
     */
    File currentFile ;
    public ImageLoader imageLoader;
    private String ext;
    /**
     * Category of the last bound row, such as "dir" or "image". Back rows, system files and
     * unknown extensions leave it unchanged, so it can still hold an earlier row's value.
     */
    public String tag;
    private final Activity context;
    ArrayList<String> videoFile = new ArrayList<>();
    ArrayList<String> audioFile = new ArrayList<>();
    ArrayList<String> imageFile = new ArrayList<>();
    ArrayList<String> textFile = new ArrayList<>();
    ArrayList<String> apkFile = new ArrayList<>();
    /**
     * Backing list read directly by getCount and getView; setData can replace it.
     */
    private ArrayList<File> itemname;

    public CustomListAdapter(Activity context,ArrayList<File> itemname) {
        super(context, R.layout.devlist, itemname);
        this.context=context;
        this.itemname=itemname;
        this.imageLoader = new ImageLoader(context);
        //known file extensions per category
        videoFile .add("mp4");
        videoFile.add("3gp");
        videoFile.add("ts");
        videoFile.add("webm");
        videoFile.add("mkv");
        videoFile.add("flv");
        videoFile.add("vob");
        videoFile.add("ogv");
        videoFile.add("avi");
        // gif is listed as video, so gif files take the video thumbnail path.
        videoFile.add("gif");
        videoFile.add("wmv");
        videoFile.add("3g2");
        videoFile.add("h264");
        videoFile.add("jpgv");
        videoFile.add("asf");
        videoFile.add("wm");
        videoFile.add("mpeg");
        videoFile.add("qt");
        videoFile.add("mov");
        // contains is case-sensitive, so only this exact uppercase spelling is matched; a name
        // like "photo.JPG" falls in no category.
        videoFile.add("MP4");
        audioFile.add("adp");
        audioFile.add("aac");
        audioFile.add("aif");
        audioFile.add("aep");
        audioFile.add("uva");
        audioFile.add("eol");
        audioFile.add("dra");
        audioFile.add("dts");
        audioFile.add("dtshd");
        audioFile.add("rip");
        audioFile.add("wma");
        audioFile.add("mpga");
        audioFile.add("mp4a");
        audioFile.add("oga");
        audioFile.add("weba");
        audioFile.add("ram");
        audioFile.add("rmp");
        audioFile.add("wav");
        audioFile.add("au");
        audioFile.add("ogg");
        audioFile.add("mp3");
        audioFile.add("m4a");
        imageFile.add("bmp");
        imageFile.add("dwg");
        imageFile.add("g3");
        imageFile.add("jpeg");
        imageFile.add("jpg");
        imageFile.add("pic");
        imageFile.add("png");
        imageFile.add("ppm");
        imageFile.add("svg");
        imageFile.add("rgb");
        imageFile.add("tiff");
        imageFile.add("wbmp");
        imageFile.add("webp");
        textFile.add("txt");
        textFile.add("rtf");
        textFile.add("doc");
        textFile.add("docx");
        textFile.add("css");
        textFile.add("csv");
        textFile.add("odt");
        textFile.add("sxw");
        textFile.add("sxg");
        textFile.add("stw");
        textFile.add("rtx");
        textFile.add("pdf");
        apkFile.add("apk");
    }

    @Override
    public int getCount() {
        // Counts the field list rather than the superclass storage, so the row count follows
        // whichever list setData assigned last.
        return itemname.size();
    }

    public void setData(ArrayList<File> fileList){
        // Only swaps the reference; no notifyDataSetChanged call is made here, so the list redraws
        // only when the caller triggers it.
        itemname = fileList;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView extratxt;
        TextView txtTitle;
    }

    /**
     * v must be a row built by getView, because its tag is cast to ViewHolder.
     */
    public void changeImage(View v, Bitmap img){
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.imageView.setImageBitmap(img);
    }
    public View getView(int position,View view,ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.devlist, parent, false);
            holder = new ViewHolder();
            holder.txtTitle = view.findViewById(R.id.item);
            holder.extratxt = view.findViewById(R.id.textView1);
            holder.imageView = view.findViewById(R.id.icon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        currentFile = itemname.get(position);
        String name = currentFile.getName();
        // Resets the icon first because a recycled row may still show the previous row's icon;
        // files with an unrecognised extension keep this default.
        holder.imageView.setImageResource(R.drawable.file_icon_50);
        // A back row is recognised only at position 0 with exactly this name.
        if(position == 0 && name.equals("backRow")){
            holder.imageView.setImageResource(R.drawable.back_icon_50);
            holder.txtTitle.setText("");
            holder.extratxt.setText("");
        }
        else if(currentFile.isDirectory()){
            tag = "dir";
            File[] contents = currentFile.listFiles();
            holder.txtTitle.setText(name);
            holder.imageView.setImageResource(R.drawable.folder_black_50);
            // listFiles returns null when the directory cannot be read, and that case is shown as
            // 0 items.
            long fileCount = (contents == null) ? 0 : contents.length;
            holder.extratxt.setText(fileCount + " Items");
        }
        else if (itemname.get(position).isFile()){
            // With no dot, lastIndexOf gives -1, so the substring starts at 0 and ext is the whole
            // name ("README" gives "README"); "a.tar.gz" gives "gz".
            ext = name.substring(name.lastIndexOf('.')+1);
            holder.txtTitle.setText(name);
            getThumb(holder.imageView);
            String size = getFileSize(itemname.get(position));
            Date date = new Date(itemname.get(position).lastModified());
            holder.extratxt.setText(size+"      "+date.toString());
        }
        else{
            // Reached for entries that are neither directories nor regular files, including ones
            // that no longer exist.
            holder.txtTitle.setText(name);
            holder.extratxt.setText("System File");
        }

        return view;
    }

    public String getFileSize(File f){
        // Converts the byte length into a short readable size string for display.
        return Formatter.formatShortFileSize(context, f.length());
    }

    public void getThumb(ImageView img){
        // ext is null only before the first regular-file row has been bound.
        if(ext != null) {
            if (imageFile.contains(ext)) {
                tag = "image";
                imageLoader.DisplayImage(currentFile.getPath(), img, "image");
            } else if (videoFile.contains(ext)) {
                tag = "video";
                imageLoader.DisplayImage(currentFile.getPath(), img, "video");
            } else if (audioFile.contains(ext)) {
                tag = "audio";
                img.setImageResource(R.drawable.audio_file);
            } else if (textFile.contains(ext)) {
                tag = "text";
                img.setImageResource(R.drawable.text_file);
            }else if (apkFile.contains(ext)) {
                tag = "apk";
                img.setImageResource(R.drawable.apk_file);
            }
        }
    }

}
