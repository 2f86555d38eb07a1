/*
 * Gives list rows a click callback and a number label. Subclasses look up their own views in their
 * constructors, and bind wires the listener and the number view later.
 */
package tr.net.lorlabex.facebookanalyzer.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tr.net.lorlabex.facebookanalyzer.R;

public class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private TextView numberView;
    private ClickCallback listener;

    public ClickableViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Must run before any click reaches onClick, which calls the listener directly. It also looks
     * up the number view, so getNumberView returns null until bind runs.
     */
    public void bind(ClickCallback listener){
        this.listener = listener;
        numberView = itemView.findViewById(R.id.tvUserListNumber);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Passes the clicked view so the callback can tell which row was tapped.
        listener.onItemClick(v);
    }

    public TextView getNumberView() {
        return numberView;
    }

    public interface ClickCallback{
        void onItemClick(View v);
    }

}
