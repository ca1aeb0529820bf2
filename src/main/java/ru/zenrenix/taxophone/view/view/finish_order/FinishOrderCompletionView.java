/*
 * Shows the end of a finished trip and the tip flow, and hands each user action to a Listener that
 * the host sets. setupViews() must run before any method that touches a view: it inflates the
 * layout, finds the views, wires the clicks, shows the cost and starts loading the trip's media,
 * and the other methods use the fields it fills. Media and rating requests run on an io thread and
 * report back on the main thread; their subscriptions are kept together and cleared when the view
 * leaves the window. Paying the tip is left to the listener, which then drives this view through
 * the progress, button and mode setters.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.List;

import dialogs.NegativeFeedbackCommentDialog;
import kg.MediaStorage;
import logging.CrashLogger;
import models.ActiveOrder;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.base.Callbacks;
import ru.zenrenix.taxophone.view.view.main_menu.InvoiceView;

/**
 * The finished trip: what it cost and how it was paid, its rating (a low one first asks the host
 * for a comment), the trip's media, order details and Done. The tips ("award") panel takes the
 * main part's place: an amount, the user's cards, add card, pay by card or Google Pay.
 */
public class FinishOrderCompletionView extends FrameLayout {

    public enum DisplayMode {
        MAIN,
        AWARD
    }

    public interface Listener {
        void onTipsByCard(double sum, String cardId);

        void onTipsByGpay();

        void onAddCardClick();

        void onOrderDetailsClick();

        /** A media file of the trip; the viewer offers no sharing here. */
        void onMediaClick(String fileId, boolean disableSharing);

        /** A rating of 3 or less: the host asks for a comment, then performs the action (sending it). */
        void onNegativeFeedback(Callbacks.Action action);

        void closeOrder();

        void showMessage(int textResId);
    }

    private static final int LOW_RATING = 3;

    /**
     * Read on each updatePaymentInfo call, so setting it later shows nothing until that method
     * runs again.
     */
    @Nullable
    private PaymentOptions lastLoadedOptions;
    private Listener listener;
    private DisplayMode displayMode = DisplayMode.MAIN;
    /**
     * Only the tips panel's add-card button sets this, and nothing here sets it back to false.
     */
    private boolean addingCard;
    private OrdersHistoryItem currentHistoryItem;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private View mainPart;
    private View awardPanel;
    private TextView costView;
    private TextView partsView;
    private TextView tipsSuccessView;
    private RatingBar ratingBar;
    private TextView ratingThanksView;
    private Button awardLink;
    private LinearLayout mediaList;
    private EditText awardAmountView;
    private RadioGroup cardsGroup;
    private View cardsLoadingView;
    private View progressView;
    private Button actionButton;

    public FinishOrderCompletionView(Context context) {
        super(context);
    }

    /** The paid amounts the server gave; null: the payment options' own. */
    public void setLastLoadedPaymentOptions(@Nullable PaymentOptions options) {
        lastLoadedOptions = options;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_completion, this, true);
        mainPart = findViewById(R.id.completion_main);
        awardPanel = findViewById(R.id.completion_award_panel);
        costView = findViewById(R.id.completion_cost);
        partsView = findViewById(R.id.completion_parts);
        tipsSuccessView = findViewById(R.id.completion_tips_success);
        ratingBar = findViewById(R.id.completion_rating);
        ratingThanksView = findViewById(R.id.completion_rating_thanks);
        awardLink = findViewById(R.id.completion_award_link);
        mediaList = findViewById(R.id.completion_media);
        awardAmountView = findViewById(R.id.completion_award_amount);
        cardsGroup = findViewById(R.id.completion_award_cards);
        cardsLoadingView = findViewById(R.id.completion_award_cards_loading);
        progressView = findViewById(R.id.completion_award_progress);
        actionButton = findViewById(R.id.completion_award_send);
        // Only user changes above zero count, so a rating set from code or a cleared bar sends
        // nothing; the float is cut to a whole number of stars.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (fromUser && rating > 0) {
                onRated((int) rating);
            }
        });
        // When tips are not allowed the link is hidden, so the tips panel cannot be opened.
        awardLink.setVisibility(PaymentManager.getInstance().isTipsAllowed() ? VISIBLE : GONE);
        awardLink.setOnClickListener(v -> openAward());
        findViewById(R.id.completion_order_details).setOnClickListener(v -> listener.onOrderDetailsClick());
        findViewById(R.id.completion_done).setOnClickListener(v -> listener.closeOrder());
        findViewById(R.id.completion_award_add_card).setOnClickListener(v -> {
            addingCard = true;
            listener.onAddCardClick();
        });
        findViewById(R.id.completion_award_gpay).setOnClickListener(v -> listener.onTipsByGpay());
        // The amount and the checked card are read at the moment of the tap; the card id is null
        // when no card is checked, for example when the user has no cards.
        actionButton.setOnClickListener(v -> listener.onTipsByCard(getAwardAmount(), selectedCardId()));
        updatePaymentInfo();
        loadMedia();
    }

    public void updatePaymentInfo() {
        // Falls back to the manager's options only when none have been set from the server.
        PaymentOptions options = lastLoadedOptions != null ? lastLoadedOptions : PaymentManager.getInstance().getOptions();
        costView.setText(getContext().getString(R.string.finish_completion_cost,
                PaymentManager.getInstance().formatPrice(options.getTotalSum())));
        partsView.setText(FinishOrderPaymentOptionsView.formatParts(getContext(), options));
    }

    /** One button per file; a click opens it. */
    public void setMediaFileIds(List<String> fileIds) {
        // Earlier buttons are removed first, so a second call replaces the list; labels count from
        // 1, so three ids give items 1, 2 and 3, each opening its own file with sharing off.
        mediaList.removeAllViews();
        for (int i = 0; i < fileIds.size(); i++) {
            String fileId = fileIds.get(i);
            Button item = new Button(getContext());
            item.setText(getContext().getString(R.string.finish_completion_media, i + 1));
            item.setOnClickListener(v -> listener.onMediaClick(fileId, true));
            mediaList.addView(item);
        }
    }

    public void setActionButtonEnabled(boolean enabled) {
        actionButton.setEnabled(enabled);
    }

    public void setActionButtonInProgress(boolean inProgress) {
        actionButton.setText(inProgress ? R.string.finish_completion_award_sending : R.string.finish_completion_award_send);
    }

    public void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Switches back to the main part first so the success note can be seen; openAward hides the
     * note again for the next tip.
     */
    public void showTipsSuccess() {
        showMainMode();
        tipsSuccessView.setVisibility(VISIBLE);
    }

    public void showMainMode() {
        setDisplayMode(DisplayMode.MAIN);
        closePanel();
    }

    public void setAwardLinkClickable(boolean clickable) {
        awardLink.setEnabled(clickable);
    }

    /** The typed tip; 0 when none or not a number. */
    public double getAwardAmount() {
        return InvoiceView.parseAmount(awardAmountView.getText());
    }

    /** Whether the last add card came from the tips panel. */
    public boolean isAddingCard() {
        return addingCard;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    /** Shows the panel of the current mode (the tips panel for AWARD) in the given view. */
    public void openPanel(View host) {
        // Visibility is set on the views found in host, not on this view's fields, so a caller may
        // pass another view that holds the same ids; closePanel and isAwardModeShown work on this
        // view's own panel.
        boolean award = displayMode == DisplayMode.AWARD;
        host.findViewById(R.id.completion_award_panel).setVisibility(award ? VISIBLE : GONE);
        host.findViewById(R.id.completion_main).setVisibility(award ? GONE : VISIBLE);
    }

    public void closePanel() {
        awardPanel.setVisibility(GONE);
        mainPart.setVisibility(VISIBLE);
    }

    /**
     * Goes by the panel's visibility, not by displayMode, because setDisplayMode on its own shows
     * nothing.
     */
    public boolean isAwardModeShown() {
        return awardPanel.getVisibility() == VISIBLE;
    }

    public void showCardsLoading() {
        cardsLoadingView.setVisibility(VISIBLE);
    }

    public void stopCardsLoading() {
        cardsLoadingView.setVisibility(GONE);
    }

    /** The user's cards, the first one chosen. */
    public void refreshCards() {
        // Rebuilt from the manager's cards on each call; each button gets a generated id so the
        // RadioGroup can track which one is checked, and the card id is carried in the tag for
        // selectedCardId.
        cardsGroup.removeAllViews();
        for (PaymentCard card : PaymentManager.getInstance().getCards()) {
            RadioButton item = new RadioButton(getContext());
            item.setId(View.generateViewId());
            item.setText(card.getTitle());
            item.setTag(card.getId());
            cardsGroup.addView(item);
        }
        // Checking the first card means a send has a card whenever any exist; with no cards,
        // nothing is checked.
        if (cardsGroup.getChildCount() > 0) {
            cardsGroup.check(cardsGroup.getChildAt(0).getId());
        }
    }

    public void setListElementsClickable(boolean clickable) {
        for (int i = 0; i < cardsGroup.getChildCount(); i++) {
            cardsGroup.getChildAt(i).setClickable(clickable);
        }
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        currentHistoryItem = item;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops pending media and rating requests so their callbacks do not reach the views after
        // detach.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    /**
     * Cards are listed afresh on each opening, so a card added since the last opening shows up.
     */
    private void openAward() {
        tipsSuccessView.setVisibility(GONE);
        setDisplayMode(DisplayMode.AWARD);
        openPanel(this);
        refreshCards();
    }

    @Nullable
    private String selectedCardId() {
        // With nothing checked, getCheckedRadioButtonId gives -1, findViewById finds no view for
        // it, and null is returned.
        View checked = cardsGroup.findViewById(cardsGroup.getCheckedRadioButtonId());
        return checked != null ? (String) checked.getTag() : null;
    }

    private void loadMedia() {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // With no active order nothing is loaded and the media list stays empty; load errors are
        // only logged.
        if (order != null) {
            disposables.add(MediaStorage.getInstance().loadFileIds(order.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setMediaFileIds, CrashLogger.getInstance()::logException));
        }
    }

    private void onRated(int rating) {
        // The bound is inclusive: 3 stars asks for a comment, while 4 sends at once with an empty
        // comment. For a low rating nothing is sent until the host performs the action, and the
        // comment is read from the dialog at that moment.
        if (rating <= LOW_RATING) {
            listener.onNegativeFeedback(() -> sendRating(rating, NegativeFeedbackCommentDialog.getComment()));
        } else {
            sendRating(rating, "");
        }
    }

    private void sendRating(int rating, String comment) {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // Without an active order the rating is dropped and the bar stays editable.
        if (order == null) {
            return;
        }
        // Locks the bar while the request is out so the rating cannot change mid-send; a failure
        // unlocks it so the user can rate again, while success keeps it locked and shows the
        // thanks text.
        ratingBar.setIsIndicator(true);
        disposables.add(OrderManager.getInstance().rateOrder(order.getId(), rating, comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> ratingThanksView.setVisibility(VISIBLE), e -> {
                    CrashLogger.getInstance().logException(e);
                    ratingBar.setIsIndicator(false);
                    listener.showMessage(R.string.finish_completion_rating_error);
                }));
    }
}
