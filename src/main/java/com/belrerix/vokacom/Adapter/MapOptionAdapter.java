/*
 * Binds each MapOptionObject in the list to one row of the navigator list layout, showing its
 * name, description and drawable image. getView inflates a row only when no recycled view is
 * passed in. It caches that row's three child views in a ViewHolder kept as the row's tag. When a
 * row is reused, the holder is read back, so each later bind only sets the text and image.
 */
package com.belrerix.vokacom.Adapter;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrerix.vokacom.R;
import com.belrerix.vokacom.objects.MapOptionObject;

import java.util.List;

public class MapOptionAdapter extends ArrayAdapter<MapOptionObject> {

    Context myContext;
    LayoutInflater inflater;
    /**
     * The same list that is handed to the superclass; getView reads each row's data from it by
     * position.
     */
    List<MapOptionObject> newList;

    public MapOptionAdapter(Context context, int resourceId,
                                        List<MapOptionObject> items) {
        super(context, resourceId, items);
        this.myContext = context;
        this.newList=items;
        inflater = LayoutInflater.from(context);
    }

    /* private view holder class */
    private class ViewHolder {
        ImageView ivImage;
        TextView tvSname;
        TextView tvDescriptionName;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        View vi = convertView;
        // The else branch relies on every recycled view having been inflated here, so its tag is
        // always a ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.navigator_listview_item, null);
            holder.tvSname = (TextView) vi.findViewById(R.id.tvtext_item);
            holder.ivImage = (ImageView) vi.findViewById(R.id.image_item);
            holder.tvDescriptionName = (TextView) vi.findViewById(R.id.tvtext_item_description);
            vi.setTag(holder);

        } else {
            holder = (ViewHolder) vi.getTag();
        }
        holder.tvSname.setText(newList.get(position).getName());
        holder.tvDescriptionName.setText(newList.get(position).getDescription());
        // getImage is used as a drawable resource id, resolved through the context's resources
        // with a null theme.
        holder.ivImage.setImageDrawable(ResourcesCompat.getDrawable(myContext.getResources(),newList.get(position).getImage(),null));
        return vi;
    }
}
