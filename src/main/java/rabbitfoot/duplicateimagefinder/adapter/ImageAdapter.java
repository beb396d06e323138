/*
 * Fills a grid with one card per ImageMeta: a Glide-loaded thumbnail of the file, its display size
 * as the title, and a background color that marks selection. The list is held by reference, so
 * toggles and removals made elsewhere appear after notifyDataSetChanged.
 */
package rabbitfoot.duplicateimagefinder.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import rabbitfoot.duplicateimagefinder.R;
import rabbitfoot.duplicateimagefinder.model.ImageMeta;

//Image adapter for recycleViews
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ImageMeta> images;
    private Context context;


    public ImageAdapter(Context context, List<ImageMeta> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only builds ImageViewHolder instances.
        bindImage((ImageViewHolder) holder, position);
    }


    public void bindImage(ImageViewHolder holder, int pos){

        File  f=  images.get(pos).getFile();


        // Both branches set the color because a recycled holder keeps the background of its
        // earlier item.
        if (images.get(pos).isSelected()) {

            holder.cardView.setBackgroundResource(R.color.selected);

        } else {

            holder.cardView.setBackgroundResource(R.color.cardview_light_background);
        }

        // Glide loads and decodes the file off the main thread and sets the thumbnail when ready.
        Glide.with(context).load(f).into(holder.thumbnail);

        // Shows the preformatted size text stored on the image, not a value computed here.
        holder.title.setText(images.get(pos).getDisplaySize());


    }

    @Override
    public int getItemCount() {
        return images.size();
    }


    public ImageViewHolder createHolder(ViewGroup viewGroup, int type) {

        // attachToRoot is false because RecyclerView attaches the item view itself.
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.img, viewGroup, false);

        return new ImageViewHolder(itemView);

    }


    public class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        TextView title;

        CardView cardView;

        public ImageViewHolder(View view) {

            super(view);

            cardView = view.findViewById(R.id.child_card);

            thumbnail = (ImageView) view.findViewById(R.id.img);

            title = (TextView) view.findViewById(R.id.g_id);
        }

    }


}
