/*
 * An ArrayAdapter of players whose visible list can be narrowed by text matched against each
 * player's number or name. The constructor's list stays the full source, while adapterData holds
 * what the adapter currently shows. The filter builds a new list from the full source, and
 * publishResults swaps it in, so getCount and getItem reflect the latest result.
 */
package selrelix.atack.cz.bocciarc.data;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class PlayerAdapter  extends ArrayAdapter<Player> implements Filterable {

    private List<Player> adapterData;
    /**
     * Full list that every filtering pass reads from, so a shorter or different constraint can
     * bring back players an earlier filter dropped.
     */
    private List<Player> objects;

    public PlayerAdapter(Context context, int resource, List<Player> objects) {
        super(context, resource, objects);
        this.adapterData = objects;
        this.objects = objects;
    }

    public int getCount() {
        // adapterData becomes null after a filter with a null constraint.
        return this.adapterData != null ? this.adapterData.size() : 0;
    }

    public Player getItem(int position) {
        return this.adapterData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public Filter getFilter() {
        return this.playerFilter;
    }

    private Filter playerFilter = new Filter() {

        // Keeps players whose number or name contains the constraint, ignoring case.
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults fResults = new FilterResults();
            // With a null constraint, values stays null and count stays 0, so publishResults
            // clears the visible list.
            if (constraint == null || PlayerAdapter.this.objects == null)
                return fResults;
            fResults.values = new ArrayList<Player>();
            for (Player item : PlayerAdapter.this.objects) {
                if (item.getNr() == null || !item.getNr().toLowerCase().contains(constraint.toString().toLowerCase())) {
                    if (item.getName() == null || !item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        continue;
                    }
                }
                ((List<Player>) fResults.values).add(item);
            }
            fResults.count = ((List<Player>) fResults.values).size();
            return fResults;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            PlayerAdapter.this.adapterData = (ArrayList<Player>) results.values;
            // An empty result invalidates the data set instead of only reporting a change.
            if (results.count > 0) {
                PlayerAdapter.this.notifyDataSetChanged();
            } else {
                PlayerAdapter.this.notifyDataSetInvalidated();
            }
        }
    };
}
