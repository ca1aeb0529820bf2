/*
 * Lists the crews held by CrewsManager and marks the crew that OrderManager holds as picked.
 * refresh copies the crews, keeps the pick only if a crew with its id is still offered, and
 * reports a lost pick. render rebuilds every row and button from the stored flags, so each setter
 * just stores its flag and re-renders. Folded, the list shows a single row; with no crews, it
 * shows the empty view and a reload button that asks the listener to fetch again.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import crews.CrewsManager;
import ordermodel.CrewTab;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import taxi.TaxiOrder;

/**
 * The crews on offer for the route, nearest first: a pick is reported, the picked crew is marked;
 * folded it shows only the first (or picked) crew; empty, it offers to load the crews again.
 */
public class CrewListView extends FrameLayout {

    public interface Listener {
        /** A crew was picked in the list. */
        void onOrderChanged(TaxiOrder order);

        /** The clear button: the client drops the pick. */
        void onCrewCleared();

        /** The picked crew is no longer on offer. */
        void onSelectionCleared();

        void onFetchCrewsRequested();

        /** The client folded the list; the map shows the tab's crews. */
        void onBottomSheetClosed(CrewTab tab);
    }

    private final View scrollView;
    private final LinearLayout itemsView;
    private final View emptyView;
    private final View reloadButton;
    private final View clearButton;
    private final TextView toggleButton;
    private final View overlay;
    private Listener listener;
    /**
     * Only resetFilters assigns the tab after this; its value is passed to the listener when the
     * list is folded.
     */
    private CrewTab tab = CrewTab.NEAREST;
    private List<TaxiOrder> crews = new ArrayList<>();
    private TaxiOrder selected;
    private boolean listVisible = true;
    /**
     * When false, the rows are disabled, so taps on them are not reported.
     */
    private boolean listEnabled = true;
    private boolean expanded = true;
    private boolean overlayVisible;
    private boolean selectionVisible = true;
    /**
     * Set by refresh when no crews are offered, or forced by showEmptyState. Only a refresh that
     * finds crews clears it.
     */
    private boolean emptyState;

    public CrewListView(Context context) {
        super(context);
        inflate(context, R.layout.layout_crew_list_view, this);
        scrollView = findViewById(R.id.crew_list_scroll);
        itemsView = findViewById(R.id.crew_list_items);
        emptyView = findViewById(R.id.crew_list_empty);
        reloadButton = findViewById(R.id.crew_list_reload);
        clearButton = findViewById(R.id.crew_list_clear);
        toggleButton = findViewById(R.id.crew_list_toggle);
        overlay = findViewById(R.id.crew_list_overlay);
        ((TextView) findViewById(R.id.crew_list_tab)).setText(R.string.crew_list_tab_nearest);
        reloadButton.setOnClickListener(v -> listener.onFetchCrewsRequested());
        clearButton.setOnClickListener(v -> listener.onCrewCleared());
        toggleButton.setOnClickListener(v -> toggle());
        render();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reads the crews and the pick again; a pick no longer on offer is reported. */
    public void refresh() {
        List<TaxiOrder> offered = CrewsManager.getInstance().getCrews();
        // A null result is treated as an empty list.
        crews = offered != null ? new ArrayList<>(offered) : new ArrayList<>();
        emptyState = crews.isEmpty();
        TaxiOrder picked = OrderManager.getInstance().getSelectedTaxiOrder();
        // The pick is matched by id among the offered crews. If none matches, the view drops it.
        selected = picked != null && indexOf(picked) >= 0 ? picked : null;
        render();
        // A pick that is held but no longer offered is reported after render, so the list already
        // shows no mark.
        if (picked != null && selected == null) {
            listener.onSelectionCleared();
        }
    }

    public void refreshList() {
        refresh();
    }

    public void setListVisible(boolean visible) {
        listVisible = visible;
        render();
    }

    public void setListEnabled(boolean enabled) {
        listEnabled = enabled;
        render();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        render();
    }

    /** A veil over the list that takes its touches. */
    public void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
        render();
    }

    /** Whether the picked crew is marked (and can be cleared). */
    public void setSelectionVisible(boolean visible) {
        selectionVisible = visible;
        render();
    }

    public void resetFilters() {
        tab = CrewTab.NEAREST;
        refresh();
    }

    public void showEmptyState() {
        emptyState = true;
        render();
    }

    private void toggle() {
        setExpanded(!expanded);
        // Only folding is reported; unfolding tells the listener nothing.
        if (!expanded) {
            listener.onBottomSheetClosed(tab);
        }
    }

    private int indexOf(TaxiOrder crew) {
        for (int i = 0; i < crews.size(); i++) {
            // Returns the index of the first crew with the same id, or -1 if there is none.
            if (crews.get(i).getId() == crew.getId()) {
                return i;
            }
        }
        return -1;
    }

    private void render() {
        itemsView.removeAllViews();
        // Folded shows at most one row. An empty list shows none either way.
        int shown = expanded ? crews.size() : Math.min(1, crews.size());
        for (int i = 0; i < shown; i++) {
            // Expanded, row i shows crew i. Folded, the single row shows the picked crew if there
            // is one, else the first. Example: crews [A, B, C] with B picked and the list folded
            // gives one row, crews.get(1), which is B.
            TaxiOrder crew = crews.get(expanded || selected == null ? i : indexOf(selected));
            TextView item = new TextView(getContext());
            item.setText(crew.getDisplayText());
            int padding = getResources().getDimensionPixelSize(R.dimen.select_crew_views_padding);
            item.setPadding(0, padding, 0, padding);
            // A row is marked by id, and only while selectionVisible is on.
            boolean marked = selectionVisible && selected != null && selected.getId() == crew.getId();
            item.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);
            item.setBackgroundResource(marked ? R.color.select_crew_views_selected : android.R.color.transparent);
            item.setEnabled(listEnabled);
            // A tap only reports the crew; the mark changes once refresh reads the new pick from
            // OrderManager.
            item.setOnClickListener(v -> listener.onOrderChanged(crew));
            itemsView.addView(item);
        }
        // The scroll list hides when the list is empty, even if listVisible is true.
        scrollView.setVisibility(listVisible && !emptyState ? VISIBLE : GONE);
        emptyView.setVisibility(emptyState ? VISIBLE : GONE);
        reloadButton.setVisibility(emptyState ? VISIBLE : GONE);
        // The clear button shows only while there is a pick and it is marked.
        clearButton.setVisibility(selectionVisible && selected != null ? VISIBLE : GONE);
        toggleButton.setText(expanded ? R.string.crew_list_fold : R.string.crew_list_unfold);
        overlay.setVisibility(overlayVisible ? VISIBLE : GONE);
    }
}
