package rabbitfoot.duplicateimagefinder.utils;

import android.view.View;

//Callbacks for touches on a RecyclerView item, with its adapter position
public interface ItemListener {

    /**
     * position comes from getChildAdapterPosition and can be RecyclerView.NO_POSITION.
     */
    void onItemClick(View view, int position);

    void onItemDoubleClick(View view, int position);

    void onItemLongClick(View view, int position);
}
