package editing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.fitpix.R;

/**
 * Tools for the selected collage piece: another photo, filter, crop, turn and flips. A tap reports
 * the tool's EditMode.
 */
public class PieceControlAdapter extends RecyclerView.Adapter<PieceControlAdapter.ToolViewHolder> {
    private static final EditMode[] MODES = {EditMode.REPLACE, EditMode.FILTER, EditMode.CROP,
            EditMode.ROTATE, EditMode.FLIP_HORIZONTAL, EditMode.FLIP_VERTICAL};
    private static final int[] LABELS = {R.string.collage_piece_replace, R.string.collage_piece_filter,
            R.string.collage_piece_crop, R.string.collage_rotate, R.string.collage_flip_h, R.string.collage_flip_v};
    private final OnPieceControlListener listener;

    public PieceControlAdapter(OnPieceControlListener listener) {
        this.listener = listener;
    }

    @Override
    public ToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ToolViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.piece_control_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ToolViewHolder holder, int position) {
        holder.label.setText(LABELS[position]);
    }

    @Override
    public int getItemCount() {
        return MODES.length;
    }

    public interface OnPieceControlListener {
        void onEditModeSelected(EditMode mode);
    }

    class ToolViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ToolViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.pieceToolName);
            itemView.setOnClickListener(v -> listener.onEditModeSelected(MODES[getAdapterPosition()]));
        }
    }
}
