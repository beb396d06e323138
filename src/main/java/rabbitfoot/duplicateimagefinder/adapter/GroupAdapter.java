/*
 * Shows one card per ImageGroup, each with a total-size label, a delete button and a nested
 * three-column grid of thumbnails backed by its own ImageAdapter. The groups list passed in is
 * kept by reference and changed in place: taps toggle an image's selection and move the group's
 * total, and the delete button removes selected images from disk, from the database and from the
 * list. Listeners are wired once per holder and find their group through the position recorded in
 * bindGroup. After each change both the child grid and this adapter are refreshed with
 * notifyDataSetChanged.
 */
package rabbitfoot.duplicateimagefinder.adapter;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import rabbitfoot.duplicateimagefinder.R;
import rabbitfoot.duplicateimagefinder.model.ImageGroup;
import rabbitfoot.duplicateimagefinder.database.DatabaseHelper;
import rabbitfoot.duplicateimagefinder.utils.DialogHelper;
import rabbitfoot.duplicateimagefinder.utils.GridSpacingDecoration;
import rabbitfoot.duplicateimagefinder.utils.ImageUtils;
import rabbitfoot.duplicateimagefinder.utils.ItemListener;
import rabbitfoot.duplicateimagefinder.utils.RecyclerTouchListener;

//Group adapter for recycleViews
public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index in this list equals adapter position; the holder listeners read and mutate it
     * directly.
     */
    private List<ImageGroup> groups;
    private Context context;
    /**
     * Used only to drop the row of each image deleted from disk.
     */
    DatabaseHelper database;
    /**
     * While true, a long press on a thumbnail opens no details dialog.
     */
    public boolean detailsLocked = false;


    public GroupAdapter(Context context, List<ImageGroup> groups) {
        this.context = context;
        this.groups = groups;

        this.database = new DatabaseHelper(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only ever builds GroupViewHolder instances.
        bindGroup((GroupViewHolder) holder, position);
    }


    //Bind by position
    public void bindGroup(GroupViewHolder holder, int pos) {

        holder.totalSizeText.setText(groups.get(pos).getTotalSizeText());


        // A new child adapter is made on every bind, over the group's own image list, so removals
        // from that list show up in the grid.
        ImageAdapter adapter = new ImageAdapter(context, groups.get(pos).getImages());
        holder.childRecycler.setAdapter(adapter);
        // Listeners are created once per holder, so a recycled holder would act on its previous
        // group without this update.
        holder.setPosition(pos);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }


    //Create a group viewholder
    public GroupViewHolder createHolder(ViewGroup viewGroup, int type) {

        // attachToRoot is false because RecyclerView attaches the item view itself.
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_view, viewGroup, false);

        return new GroupViewHolder(itemView);

    }


    public List<ImageGroup> getGroups() {
        return groups;
    }

    /**
     * No refresh is triggered here; the caller must notify the adapter.
     */
    public void setGroups(List<ImageGroup> groups) {
        this.groups = groups;
    }


    //Group ViewHolder with child recycleview
    public class GroupViewHolder extends RecyclerView.ViewHolder {

        RecyclerView childRecycler;
        Button deleteButton;
        TextView totalSizeText;

        /**
         * Index into groups, kept current by bindGroup.
         */
        int position;

        public GroupViewHolder(View view) {

            super(view);

            totalSizeText = (TextView) view.findViewById(R.id.total_size);
            childRecycler = (RecyclerView) view.findViewById(R.id.child_recycler);
            deleteButton = (Button) view.findViewById(R.id.delete_button);


            // Three columns, matching the span count given to GridSpacingDecoration below.
            GridLayoutManager layoutManager = new GridLayoutManager(context, 3);

            childRecycler.setLayoutManager(layoutManager);

            //Recyclerview grid settings

            childRecycler.addItemDecoration(new GridSpacingDecoration(3, ImageUtils.dpToPx(context, 3), true));

            childRecycler.setItemAnimator(new DefaultItemAnimator());


            //Touch listener to listen for various child clicks
            childRecycler.addOnItemTouchListener(new RecyclerTouchListener(context, childRecycler, new ItemListener() {
                @Override
                public void onItemClick(View view, int position) {


                    //Reverse image selection on tap,adjust the total size
                    groups.get(getGroupPosition()).getImages().get(position).toggleSelected();

                    // Must run after the toggle because it reads the new state: selecting a
                    // 2048-byte image adds 2048 to the total, deselecting it subtracts 2048.
                    groups.get(getGroupPosition()).adjustTotalSize(groups.get(getGroupPosition()).getImages().get(position).getActualSize(), groups.get(getGroupPosition()).getImages().get(position).isSelected());

                    // The child refresh repaints the card background; the outer refresh rebinds
                    // the group so its total text changes.
                    childRecycler.getAdapter().notifyDataSetChanged();

                    notifyDataSetChanged();

                }

                // Double taps are ignored.
                @Override
                public void onItemDoubleClick(View view, int position) {


                }

                @Override
                public void onItemLongClick(View view, int position) {

                    if (detailsLocked == false)
                        DialogHelper.showImageDialog(context, DialogHelper.describeFile(groups.get(getGroupPosition()).getImages().get(position).getFile()), "File Details", groups.get(getGroupPosition()).getImages().get(position).getFile());


                }
            }));


            //Delete selected images
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    //Alert before deletion

                    DialogHelper.showConfirmDialog(context, "Are You Sure?", "",new DialogHelper.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // Going backwards keeps the indices still to be visited valid after
                            // remove(p) shifts later elements left.
                            for (int p = groups.get(getGroupPosition()).getImages().size() - 1; p >= 0; p--) { //Iterate backwards when deleting element from recycleview

                                if (groups.get(getGroupPosition()).getImages().get(p).isSelected()) {

                                    // A file that is still on disk keeps its row and list entry.
                                    if (!groups.get(getGroupPosition()).getImages().get(p).getFile().delete() && groups.get(getGroupPosition()).getImages().get(p).getFile().exists()) continue;

                                    // Passing false subtracts the size, which was counted in the
                                    // total while the image was selected.
                                    groups.get(getGroupPosition()).adjustTotalSize(groups.get(getGroupPosition()).getImages().get(p).getActualSize(), false);

                                    // Removes only the row for this group id and path.
                                    database.deleteImage(groups.get(getGroupPosition()).getImages().get(p));


                                    // This is the same list the child adapter reads, so the grid
                                    // loses the item on the next refresh.
                                    groups.get(getGroupPosition()).getImages().remove(p);

                                }

                            }


                            // The outer refresh rebinds the group so the total text updates.
                            childRecycler.getAdapter().notifyDataSetChanged();

                            notifyDataSetChanged();
                        }

                        // Nothing has changed yet, so cancelling needs no work.
                        @Override
                        public void onCancel() {
                        }
                    });

                }
            });
        }


        public void setPosition(int pos) {

            this.position = pos;
        }

        public int getGroupPosition() {
            return position;
        }

    }


}
