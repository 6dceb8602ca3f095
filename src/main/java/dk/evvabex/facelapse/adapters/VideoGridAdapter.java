/*
 * Lists the video files from StorageProvider in a grid, each with a thumbnail loaded by Glide, the
 * file name and the size in whole megabytes. The constructor takes the list once.
 * notifyDataSetChanged clears the current list and then points the field at a new list from
 * StorageProvider before it tells observers. Rows reuse the two-line project layout.
 */
package dk.evvabex.facelapse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.providers.StorageProvider;

import java.io.File;
import java.util.ArrayList;

public class VideoGridAdapter extends BaseAdapter {

    ArrayList<File> videoFiles = new ArrayList<>();
    Context c;

    public VideoGridAdapter(Context c) {
        this.c = c;

        this.videoFiles = StorageProvider.getVideoFiles(c);
    }

    @Override
    public void notifyDataSetChanged() {
        this.videoFiles.clear();

        // The field now holds the list just returned, so positions follow that list's order.
        this.videoFiles = StorageProvider.getVideoFiles(c);

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videoFiles.size();
    }

    @Override
    public File getItem(int i) {
        return videoFiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so item ids cannot tell videos apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if(view == null) {
            // The project row layout is reused here: the primary line holds the file name and the
            // secondary line holds the size.
            view = LayoutInflater.from(c).inflate(R.layout.projects_list_view_two_line, null);
        }

        TextView t1 = (TextView) view.findViewById(R.id.textViewPrimary);
        TextView t2 = (TextView) view.findViewById(R.id.textViewsSecondary);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewProject);



        // The last-modified signature makes Glide refresh the thumbnail when the video changes
        Glide.with(this.c).load(this.getItem(i)).signature(new StringSignature("" + this.getItem(i).lastModified())).placeholder(R.drawable.profile_placeholder).into(imageView);


        t1.setText(this.getItem(i).getName());
        // Integer division truncates twice: a 5,767,168-byte file (5.5 MB) shows "5MB", and
        // anything under 1,048,576 bytes shows "0MB".
        String secondaryText = c.getResources().getString(R.string.size) + ": " + (this.getItem(i).length()/1024/1024) + "MB";
        t2.setText(secondaryText);


        return view;
    }
}
