/*
 * Lists every project file that StorageProvider returns, one grid cell per project, with a
 * thumbnail, the project name and a picture count. The constructor and notifyDataSetChanged both
 * parse each file with JSONUtil into a Project, in file order, so list positions follow that
 * order. getView loads the project's files on every bind and then reads its image list both to
 * pick a thumbnail at random and to count the pictures. Row ids are project ids.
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
import dk.evvabex.facelapse.objects.Project;
import dk.evvabex.facelapse.providers.StorageProvider;
import dk.evvabex.facelapse.utils.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class ProjectsGridAdapter extends BaseAdapter {

    ArrayList<Project> projects = new ArrayList<>();
    Context c;

    public ProjectsGridAdapter(Context c) {
        this.c = c;

        for(File file : StorageProvider.getProjectFiles(c)) {
            this.projects.add(new Project(JSONUtil.loadFromFile(file)));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing before the reload stops each project from being listed twice after a refresh.
        this.projects.clear();

        for(File file : StorageProvider.getProjectFiles(c)) {
            this.projects.add(new Project(JSONUtil.loadFromFile(file)));
        }

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public Project getItem(int i) {
        return projects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Rows use the project's own id as their id.
        return projects.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if(view == null) {
            view = LayoutInflater.from(c).inflate(R.layout.projects_list_view_two_line, null);
        }

        TextView t1 = (TextView) view.findViewById(R.id.textViewPrimary);
        TextView t2 = (TextView) view.findViewById(R.id.textViewsSecondary);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewProject);

        Project project = this.getItem(i);
        // This runs on every bind, before getImageDatas() is read below for the thumbnail and the
        // count.
        project.loadFiles(c);
        if(project.getImageDatas().size() > 0) {

            // Pick a random image of the project as its thumbnail
            int r = project.getImageDatas().size()-1;
            // With a single image r is 0 and the guard keeps index 0; otherwise any index up to
            // the last one can be picked.
            if(r > 0)
                r = new Random().nextInt(r + 1);

            // A new random index is drawn each time the cell is bound, so a project's thumbnail
            // can change when the grid scrolls or refreshes.
            File file = project.getImageDatas().get(r).getEdited(c);
            // The last-modified key makes Glide reload the picked image after its file is
            // rewritten.
            Glide.with(this.c).load(file).signature(new StringSignature("" + file.lastModified())).placeholder(R.drawable.profile_placeholder).into(imageView);

        } else {
            // With no images the placeholder is loaded as the main image too, so a recycled cell
            // does not keep another project's thumbnail.
            Glide.with(this.c).load(R.drawable.profile_placeholder).placeholder(R.drawable.profile_placeholder).into(imageView);

        }




        t1.setText(project.getName());
        // A project with 12 images shows the localized pictures label followed by ": 12".
        String secondaryText = c.getResources().getString(R.string.pictures) + ": " + project.getImageDatas().size();
        t2.setText(secondaryText);


        return view;
    }
}
