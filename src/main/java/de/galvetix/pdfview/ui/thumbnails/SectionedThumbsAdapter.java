/*
 * Lists page thumbnails as image files, one row per position, using the same paired padding as the
 * colored strip but with no background tint. The item count is read once at construction, and
 * getItem and getItemId both return the position.
 */
package de.galvetix.pdfview.ui.thumbnails;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.galvetix.pdfview.R;
import de.galvetix.pdfview.thumnails.PdfThumbnails;
import de.galvetix.pdfview.thumnails.SectionedPdfThumbnails;

import java.io.File;

public class SectionedThumbsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private PdfThumbnails thumbnails;
    private int thumbsCount;

    public SectionedThumbsAdapter(Context context, SectionedPdfThumbnails thumbnails) {
        // The cast selects the protected overload; without it this call would resolve to this same
        // constructor and recurse.
        this(context, (PdfThumbnails) thumbnails);
    }

    /**
     * Uses only the PdfThumbnails members, so subclasses can list plain thumbnails.
     */
    protected SectionedThumbsAdapter(Context context, PdfThumbnails thumbnails) {
        inflater = LayoutInflater.from(context);
        this.thumbnails = thumbnails;
        this.thumbsCount = thumbnails.getThumbnailCount();
    }

    @Override
    public int getCount() {
        return thumbsCount;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gallery_item_thumb_sectioned, viewGroup, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        File thumbFile = thumbnails.getPageThumbnail(position);
        holder.image.setImageURI(Uri.fromFile(thumbFile));

        // Padding pairs pages as spreads: position 2 gets left 0 and right 5, position 3 left 5
        // and right 0, so 1 meets 2 flush while 10px separates 2 from 3. Only position 0 keeps a
        // left edge, and the last position regains a right edge when it is odd.
        if (position % 2 == 0) {
            convertView.setPadding(position == 0 ? 5 : 0, 5, 5, 5);
            holder.image.setPadding(position == 0 ? 2 : 0, 2, 2, 2);
        } else {
            convertView.setPadding(5, 5, position == thumbsCount - 1 ? 5 : 0, 5);
            // Here the last image's right inset is 5, against the 2 used on its other sides.
            holder.image.setPadding(2, 2, position == thumbsCount - 1 ? 5 : 0, 2);
        }
        return convertView;
    }

    private class ViewHolder {
        private ImageView image;
    }
}
