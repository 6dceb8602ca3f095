/*
 * Shows the images of one project as a grid of thumbnails, each with the date the image was taken.
 * The constructor loads the project by id through StorageProvider and then calls the overridden
 * notifyDataSetChanged. That method re-reads the project's image list before it tells observers,
 * and every later refresh goes through the same path. getView loads each image's edited file with
 * Glide. Row ids come from the image timestamps.
 */
package dk.evvabex.facelapse.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import dk.evvabex.facelapse.R;
import dk.evvabex.facelapse.objects.ImageData;
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ProjectOverviewGridAdapter extends BaseAdapter {

    ArrayList<ImageData> imageDatas = new ArrayList<>();
    Context c;
    Project project;

    public ProjectOverviewGridAdapter(Context c, long id) {
        this.c = c;

        this.project = StorageProvider.getProject(this.c, id);
        // The list starts empty, and only the overridden refresh fills it, so this call gives the
        // first layout its images.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Each refresh swaps in a fresh list from the project instead of changing the old one.
        this.imageDatas = this.project.getImageDatas(c);

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imageDatas.size();
    }

    @Override
    public ImageData getItem(int i) {
        return imageDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Rows use the image timestamp as their id.
        return imageDatas.get(i).getTimestamp();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            // A row is inflated only when there is no recycled view; the lookups below work the
            // same on new and recycled rows.
            view = LayoutInflater.from(c).inflate(R.layout.projects_list_view_single_line, null);
        }

        TextView t1 = (TextView) view.findViewById(R.id.textViewPrimary);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewProject);

        ImageData imageData = this.getItem(i);

        File file = imageData.getEdited(c);


        // The key is built from the file's last-modified time, so rewriting the edited image gives
        // a new key and a fresh load instead of a cached bitmap.
        Glide.with(this.c).load(file).signature(new StringSignature("" + file.lastModified())).placeholder(R.drawable.profile_placeholder).into(imageView);

        // The label uses takenTimestamp, not the timestamp used as the row id, in the device's
        // short date format.
        String primaryText = DateFormat.getDateFormat(c).format(new Date(imageData.getTakenTimestamp()));

        t1.setText(primaryText);




        return view;
    }

}
