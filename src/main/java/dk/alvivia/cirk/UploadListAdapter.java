package dk.alvivia.cirk;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import dk.alvivia.cirk.sqlite.UploadEntry;

/**
 * This is the adapter class, which handles view holding and connections
 *
 */
public class UploadListAdapter extends RecyclerView.Adapter<UploadListAdapter.ViewHolder> {
    /**
     * The array is kept as passed, not copied. Positions index into it directly.
     */
    private UploadEntry[] mItems;
    private Context mCtx;

    /**
     * Constructor item with items (data)
     *
     * @param items data to be used in viewholders
     * @param ctx context used for strings and starting the share chooser
     */
    public UploadListAdapter(UploadEntry[] items, Context ctx ){
        mItems = items;
        mCtx = ctx;
    }

    /**
     * Constructor for the view holder, also used to obtain the view
     *
     * @param parent the parent viewgroup
     * @param viewType type of view requested
     * @return A ViewHolder for properly filling holder view
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_upload_status, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Filling the view holder.
     * This occurs each time a card is recycled for use, or created
     *
     * @param holder the view holder requested (new or recycle)
     * @param position the card position(used to get item)
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // RecyclerView passes positions from 0 to getItemCount() - 1, so this stays within the
        // array.
        final UploadEntry item = mItems[position];
        String statusText = mCtx.getString(R.string.upload_status);
        // A null status marks a placeholder row. It shows upload_default with date and ID hidden,
        // and a recycled holder's share listener is cleared.
        if (item.getStatus() == null) {
            holder.mUploadStatus.setText(mCtx.getString(R.string.upload_default));
            holder.mUploadDate.setVisibility(View.GONE);
            holder.mUploadID.setVisibility(View.GONE);
            holder.mShareButton.setOnClickListener(null);
            return; // Nothing more to display
        } else {
            if (item.getStatus()) {
                // The prefix and result are joined with no separator, so any spacing must be in
                // the upload_status string.
                statusText += mCtx.getString(R.string.ok);
            } else {
                statusText += mCtx.getString(R.string.error);
            }
        }
        String dateText = mCtx.getString(R.string.upload_time) + item.getTime();
        String idText = mCtx.getString(R.string.upload_id) + item.getId();

        holder.mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The placeholders _id, _time and _status are replaced one after another, every
                // occurrence each time. An id containing "_time" or "_status" would be substituted
                // again by the later calls. getStatus() is non-null here, since null returned
                // earlier.
                String shareString = mCtx.getString(R.string.share_text)
                        .replace("_id", item.getId())
                        .replace("_time", item.getTime())
                        .replace("_status", item.getStatus() ? mCtx.getString(R.string.ok) : mCtx.getString(R.string.error));
                String shareSubj = mCtx.getString(R.string.share_subject).replace("_id", item.getId());
                String title = mCtx.getString(R.string.share_hint);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubj);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                sendIntent.setType("text/plain");
                // A chooser asks for the target app every time. mCtx must be able to start
                // activities; UploadLogActivity passes itself.
                mCtx.startActivity(Intent.createChooser(sendIntent, title));
            }
        });
        holder.mUploadStatus.setText(statusText);
        holder.mUploadDate.setText(dateText);
        holder.mUploadID.setText(idText);
        holder.mUploadDate.setVisibility(View.VISIBLE);
        holder.mUploadID.setVisibility(View.VISIBLE);
    }

    /**
     * Method used for obtaining item count (how many views)
     *
     * @return the items length (thereby views)
     */
    @Override
    public int getItemCount() {
        // The array must not be null. UploadLogActivity always passes at least one entry.
        return mItems.length;
    }

    /**
     * ViewHolder class, a adapter is in charge of it
     * Used as container for view components once so we do not need large initialize loops etc.
     * <p/>
     * Gets recycled when one of the cards scroll out of screen
     * Handles inflating
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        private TextView mUploadID;
        private TextView mUploadDate;
        private TextView mUploadStatus;
        private ImageButton mShareButton;

        /**
         * Constructor for view holder
         *
         * @param itemView the item view to get elements from
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mUploadID = itemView.findViewById(R.id.upload_id);
            mUploadDate = itemView.findViewById(R.id.upload_time);
            mUploadStatus = itemView.findViewById(R.id.upload_status);
            mShareButton = itemView.findViewById(R.id.share_button);
        }
    }
}
