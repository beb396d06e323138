/*
 * RecyclerView adapter that shows one level of DirData nodes as rows with a name, an image count
 * and a checkbox. A tap on the thumbnail or the name of a folder that has subfolders swaps items
 * for that folder's child list and redraws, so navigation happens inside the adapter. Checkbox
 * changes go to the Listener, which is Directory, and Directory moves back up by calling setItems
 * and then notifyDataSetChanged.
 */
package rabbitfoot.duplicateimagefinder.Directory;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import rabbitfoot.duplicateimagefinder.R;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.ViewHolder>  {
    Listener listener;

    Context context;
    List<DirData> items;

    public DirectoryAdapter(Context _ctx,List<DirData> _items,Listener listener){
        context=_ctx;
        items=_items;
        this.listener=listener;
    }

    /**
     * Only swaps the reference and does not notify; the caller must call notifyDataSetChanged
     * itself.
     */
    public void setItems(List<DirData> data){
        items=data;
    }

    @Override
    public DirectoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Example: label "SD", name "DCIM" and 12 images give "[SD]DCIM - 12 Images".
     */
    public void bindItem(DirectoryAdapter.ViewHolder holder, int position) {

        // The position is stored before setChecked because setChecked fires the checkbox listener
        // when the state changes, and that listener reads the position. A recycled row therefore
        // reports the new item with its own state.
        holder.setPosition(position);
        holder.nameText.setText(items.get(position).getLabel()+items.get(position).getName()+" - "+items.get(position).getImageCount()+" Images");

        holder.checkBox.setChecked(items.get(position).isSelected());
    }

    public DirectoryAdapter.ViewHolder createHolder(ViewGroup parent, int viewType){
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.dir_item,parent,false);
        return new DirectoryAdapter.ViewHolder(view);
    }

    public List<DirData> getItems() {
        return this.items;
    }

    /**
     * Remembers the position from the last bind in its own field, and all three click handlers
     * read that field.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        ImageView thumbView;
        CheckBox checkBox;

        int position;
        public ViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.dir_text);

            checkBox=(CheckBox) itemView.findViewById(R.id.dir_checkbox);
            thumbView = (ImageView) itemView.findViewById(R.id.dir_img);

            thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDirectoryClicked(getBoundPosition());
                    // A folder without subfolders stays in place; only the listener is called.
                    if(items.get(getBoundPosition()).getChildren().size()!=0){
                        // items now points at the child list owned by the tapped node, not at a
                        // copy.
                        items=items.get(getBoundPosition()).getChildren();
                        DirectoryAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDirectoryClicked(getBoundPosition());
                    if(items.get(getBoundPosition()).getChildren().size()!=0){
                        items=items.get(getBoundPosition()).getChildren();
                        DirectoryAdapter.this.notifyDataSetChanged();
                    }

                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   listener.onDirectorySelectionChanged(getBoundPosition(),isChecked,items.get(getBoundPosition()).getDir());
                }
            });

        }


        public void setPosition(int position) {
            this.position = position;

        }

        public int getBoundPosition() {
            return this.position;
        }
     }

    /**
     * Implemented by the activity that hosts the list and holds the tree.
     */
    public interface Listener {
        void onDirectoryClicked(int pos);
        void onDirectorySelectionChanged(int pos, boolean isChecked, File dir);
    }
}
