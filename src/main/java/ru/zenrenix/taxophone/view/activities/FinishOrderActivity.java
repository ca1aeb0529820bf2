/*
 * Runs the screen shown after an order ends. It puts either the payment options view or a
 * completion view into one content container, takes payment by cash, card, Google Pay, bonus split
 * or tips through the PaymentManager and OrderManager singletons, and finally returns to
 * MainActivity. Order updates flow through one chain: observeActiveOrder, then applyCardPayment,
 * onOrderStateLoaded (screen choice), checkPaymentOptions (paid or failed), the isPaymentReady
 * filter, a payment state request, and finally onPaymentResult, which card, Google Pay,
 * distribution and polling streams also feed. Many boolean fields record what has already been
 * shown, so each dialog or event appears once. onCreate must set the tracking flag and read the
 * intent before the completion flow starts.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import clients.ClientInfoHolder;

import dialogs.CancelOrderDialog;
import dialogs.CardAuthDialog;
import dialogs.MessageDialog;
import dialogs.NegativeFeedbackCommentDialog;
import dialogs.RateAppDialog;
import dialogs.TipsErrorDialog;

import payment.PaymentManager;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Publisher;

import crewtypes.CrewTypeManager;

import logging.CrashLogger;

import gh.GpayRequestBuilder;

import il.BackgroundType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import analytics.Analytics;

import kg.MediaStorage;

import tracking.ScreenNames;

import mh.BalanceManager;

import ne.ReferralInfo;

import ni.TimeFormat;

import session.SessionHolder;

import ok.DateFormatter;
import screen.ScreenUtils;

import qh.NewsManager;

import tracking.Tracker;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCardItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentConfig;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.DragController;
import ru.zenrenix.taxophone.view.activities.base.Callbacks;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.InvoiceView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import orders.OrderManager;

import settings.AppSettings;

import models.ActiveOrder;

import requirements.RequirementsProvider;

import xg.OrderServiceItem;

import yg.OrderHistoryRepository;

/**
 * Activity завершения заказа
 */
public class FinishOrderActivity extends BasePaymentActivity implements FinishOrderPaymentOptionsView.Listener, FinishOrderCompletionView.Listener, CardAuthDialog.Listener, RateAppDialog.Listener, DragController.Listener
{
	// region FIELDS
	private View rootView;
	/**
	 * Hidden by setupTopBar and made visible only while the bonus panel is open
	 * (onBonusPanelOpened). It is hidden again on panel close, top bar back click and back press.
	 */
	private TopBarView topBar;
	
	/**
	 * Overlay that covers the screen while client info loads in reloadPaymentOptions.
	 * hidePaymentWait hides it; both methods tolerate a missing view.
	 */
	private View waitFlap;
	private View invoiceBackground;
	/**
	 * fundsShadow and the five views below form two overlays that share the shadow: transfer
	 * progress (showFamilyPaymentViews) and payment error (showFamilyError). hideFamilyViews hides
	 * all six.
	 */
	private View fundsShadow;
	private ProgressBar transferProgress;
	private TextView transferProgressMsg;
	private View paymentErrorBackground;
	private TextView paymentErrorHeader;
	private TextView paymentErrorMsg;
	
	/**
	 * Created once in initInvoice and kept, but attached to invoiceContainer only between
	 * onInvoiceRequested and setInvoiceVisible(false), which removes it.
	 */
	private InvoiceView invoiceView;
	private InterceptableFrameLayout invoiceContainer;
	private FrameLayout draggableContainer;
	/**
	 * onBackPressed reads these two flags. Both show and hide set invoiceAnimating to true, and
	 * setInvoiceVisible clears it once the drag finishes, so back presses are ignored during the
	 * drag.
	 */
	private boolean invoiceVisible;
	private boolean invoiceAnimating;
	/**
	 * A copy of the last ACTION_DOWN made with MotionEvent.obtain. The first ACTION_MOVE replays
	 * it to the draggable container and then drops it.
	 */
	@Nullable
	private MotionEvent pendingTouchEvent;
	
	/**
	 * Built once in onCreate through initPaymentOptions. showPaymentUi puts it into the content
	 * container; it is not rebuilt when the completion view replaces it.
	 */
	@Nullable
	private FinishOrderPaymentOptionsView paymentOptionsView;
	/**
	 * Non-null only from showCompletion until showPaymentUi replaces it. Tips, rating and media
	 * handlers null-check it because both views can come and go.
	 */
	@Nullable
	private FinishOrderCompletionView completionView;
	
	/**
	 * Non-cancelable, so only dismissProgress closes it. showProgress opens it only for a finished
	 * order while the completion view is not on screen.
	 */
	@Nullable
	private ProgressDialog progressDialog;
	
	/**
	 * Set by handlePaymentAction from the server result, or by startCardPayment from a pending
	 * payment saved for the order. requestPaymentCheck and startPaymentStatePolling read it.
	 */
	private String paymentId;
	
	/**
	 * Read from the intent extra in onCreate. When true, onCreate starts the completion flow at
	 * once, and onOrderStateLoaded no longer starts the payment on the first order update.
	 */
	private boolean readyToProcessState;
	/**
	 * Set when a card or Google Pay payment starts and cleared on success, failure or an online
	 * error. While it stays true, onOnline resubscribes to the payment result through
	 * retryDistribution.
	 */
	private boolean paymentInProgress;
	/**
	 * Guards the one-time work in onOrderStateLoaded and lets startCompletionFlow skip a screen
	 * choice already made.
	 */
	private boolean orderLoaded;
	/**
	 * Each of the flags below is set the first time its dialog or screen is shown and stops it
	 * from being shown again by this activity.
	 */
	private boolean rateDialogShown;
	private boolean sharingShown;
	/**
	 * Set when the hold-confirmation dialog is first shown. It also enables
	 * showPaymentFailureDialog, which stays silent until the hold dialog has been seen.
	 */
	private boolean onHoldShown;
	/**
	 * Cleared when a new card or Google Pay payment starts, so that each attempt reports its
	 * failure at most once.
	 */
	private boolean errorShown;
	/**
	 * This gates the options-screen analytics in showPaymentUi.
	 */
	private boolean shouldTrackOptionsShown;
	/**
	 * Ensures the cancel-notice dialog from the order state is shown once, even though order
	 * updates keep arriving.
	 */
	private boolean cancelNotificationShown;
	/**
	 * Ensures the bank confirmation page opens once per attempt. onPayClick (card) and
	 * onTipsByCard reset it, and the handlers for payment and tips results set it.
	 */
	private boolean confirmationShown;
	/**
	 * Cleared on every resume and set when a card or Google Pay payment starts. With card payment,
	 * isPaymentReady lets order updates request the payment state only after a new start in the
	 * current resume.
	 */
	private boolean paymentRequested;
	/**
	 * True from the start of a card or Google Pay payment until success or error. While it is
	 * true, a failed state neither dismisses progress nor shows the error.
	 */
	private boolean paymentPending;
	/**
	 * Starts true so showPaymentFailureDialog shows nothing. The OK button of the hold dialog sets
	 * it to false, and the failure dialog's own button sets it back to true, so the dialog appears
	 * once after each hold dialog.
	 */
	private boolean paymentFailureDismissed = true;
	
	/**
	 * Handler and runnable of the pending 750 ms re-arm of shouldTrackOptionsShown. onDestroy
	 * cancels them through cancelDelayedRunnable.
	 */
	private Handler delayHandler;
	private Runnable delayedRunnable;
	
	/**
	 * Holds nearly every stream. disposeAll calls clear, which disposes the contents but leaves
	 * the container usable, so streams added later still work.
	 */
	@NonNull
	private final CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Drives the invoice drag animation. It gets the views, the start and end positions and the
	 * end callback through createDragParams.
	 */
	private final DragController dragController = new DragController();
	/**
	 * These references are kept next to the composite so that one stream can be cancelled alone.
	 * Most are also in the composite; orderStateSubscription and orderDismissSubscription are not
	 * and are disposed only in onDestroy.
	 */
	private Disposable stateSubscription;
	private Disposable cardPaymentSubscription;
	private Disposable gpayPaymentSubscription;
	private Disposable distributionSubscription;
	private Disposable cardRegistrationSubscription;
	private Disposable tipsSubscription;
	private Disposable orderStateSubscription;
	private Disposable orderDismissSubscription;
	// endregion
	
	// region RESULT HANDLING
	
	private void handlePaymentAction(@NonNull final PaymentResult paymentResult)
	{
		// The id is stored before anything else, so a later amount check in requestPaymentCheck
		// sends it along with the amount the user enters. Actions other than the two handled below
		// only store the id.
		paymentId = paymentResult.getPaymentId();
		String action = paymentResult.getAction();
		if ("amount".equals(action))
		{
			// The "amount" action asks the user for a value in a non-cancelable dialog. The
			// dialog's listener, onAuthAmountEntered, passes that value on to requestPaymentCheck.
			CardAuthDialog cardAuthDialog = new CardAuthDialog();
			cardAuthDialog.setListener(this);
			cardAuthDialog.setCancelable(false);
			cardAuthDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
		}
		else
		{
			if ("web_form".equals(action))
			{
				// The web form URL is handed over through PaymentManager's order tag before
				// PaymentAuthActivity opens to show the page. The result of that activity comes
				// back through onActivityResult.
				PaymentManager.getInstance().setOrderTag(paymentResult.getUrl());
				PaymentAuthActivity.startForPayment(this);
			}
		}
	}
	
	
	/**
	 * A null intent or a null extras bundle leaves readyToProcessState at false.
	 */
	private void readIntentExtras()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// Missing extras leave the flag false. start() passes false, and
				// startReady() passes true.
				readyToProcessState =
					bundle.getBoolean("readyToProcessState");
			}
		}
	}
	
	// endregion
	// region INITIALIZATION
	
	private void initPaymentOptions()
	{
		// Creates the view only once, so later calls from onPaymentRequiredChanged keep the
		// existing view and its listener.
		if (paymentOptionsView == null)
		{
			paymentOptionsView = new FinishOrderPaymentOptionsView(this);
			paymentOptionsView.setListener(this);
		}
	}
	
	/**
	 * The bar is configured fully but hidden at the end. It is shown only while the bonus panel is
	 * open, with the title set by setTitleRes.
	 */
	private void setupTopBar()
	{
		topBar = findViewById(R.id.top_bar_view);
		topBar.setButtonsVisible(true, false);
		topBar.setShouldShowTitle(true);
		topBar.setBackgroundType(BackgroundType.WHITE);
		topBar.setBackBackgroundType(BackgroundType.WHITE);
		topBar.refreshTitle();
		topBar.setClickListener(this::onTopBarBackClick);
		topBar.refreshBackground();
		topBar.setVisibility(View.GONE);
	}
	
	/**
	 * Back on the top bar only closes the bonus panel; it never leaves the screen.
	 */
	private void onTopBarBackClick(View view)
	{
		hideBonusPanelIfShown();
	}
	
	private void hideBonusPanelIfShown()
	{
		// The panel and the top bar are hidden together, so the bar never stays visible over the
		// plain options list.
		if (paymentOptionsView.isBonusPanelShown())
		{
			paymentOptionsView.hideBonusPanel();
			topBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The refresh calls follow setTitle so that the new text and background are drawn.
	 */
	private void setTitleRes(int titleRes)
	{
		topBar.setTitle(getString(titleRes));
		topBar.refreshTitle();
		topBar.refreshBackground();
	}
	
	/**
	 * These views are looked up before initInvoice and setTouchListeners use them; onCreate keeps
	 * that order.
	 */
	private void initViews()
	{
		waitFlap = findViewById(R.id.user_data_wait_flap);
		invoiceBackground = findViewById(R.id.invoice_amnt_background);
		invoiceContainer = findViewById(R.id.invoice_amnt_container);
		draggableContainer = findViewById(R.id.draggable_container);
	}
	
	/**
	 * The invoice layers stay hidden until onInvoiceRequested. A tap on the dimmed background
	 * closes them through hideInvoice.
	 */
	private void initInvoice()
	{
		invoiceView = new InvoiceView(this);
		invoiceView.setDisplayMode(InvoiceView.DisplayMode.PAYMENT_SCREEN);
		invoiceBackground.setVisibility(View.GONE);
		invoiceContainer.setVisibility(View.GONE);
		invoiceBackground.setOnClickListener(this::onInvoiceBackgroundClick);
		invoiceContainer.setInterceptable(true);
	}
	
	private void onInvoiceBackgroundClick(View view)
	{
		hideInvoice();
	}
	
	/**
	 * The dialog is built once and reused by showProgress and dismissProgress.
	 */
	private void createProgressDialog()
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
		progressDialog.setCancelable(false);
	}
	
	/**
	 * All three listeners send their events on to dragController, so a drag can start on the
	 * invoice, on the background or on the draggable container.
	 */
	private void setTouchListeners()
	{
		invoiceContainer.setOnTouchListener(this::onInvoiceTouch);
		invoiceBackground.setOnTouchListener(this::onInvoiceBackgroundTouch);
		draggableContainer.setOnTouchListener(this::onDraggableTouch);
	}
	
	// endregion
	// region LIFECYCLE
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters here. The funds and family views must be looked up before hideFamilyViews,
		// the tracking flag must be decided before any path reaches showPaymentUi, and the
		// order-state stream must be subscribed before startCompletionFlow, so the first update
		// finds orderLoaded still false.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_order);
		rootView = findViewById(R.id.root);
		initViews();
		initFundsViews();
		initFamilyViews();
		// This sets shouldTrackOptionsShown before the flow below can reach showPaymentUi.
		decideOptionsTracking();
		// инициализация флага готовности статуса заказа
		readIntentExtras();
		setupTopBar();
		createProgressDialog();
		initPaymentOptions();
		subscribeOrderState();
		// обрабатывать статус заказа только в том случае, если готовность к обработке равна true
		if (readyToProcessState)
		{
			startCompletionFlow();
		}
		// показать новости
		if (NewsManager.getInstance().hasUnreadNews())
		{
			// Unread news opens over this screen. The literal arguments are passed through to
			// NewsActivity unchanged.
			NewsActivity.start(this, true, -1, -1, false);
		}
		hideFamilyViews();
		// Shows the wait overlay and the options loading state until client info arrives.
		reloadPaymentOptions();
		// initInvoice runs after initViews, because it reads the containers that initViews looked
		// up.
		initInvoice();
		setTouchListeners();
		registerEventsTracking();
	}
	
	/**
	 * Called only when the screen was opened through startReady.
	 */
	private void startCompletionFlow()
	{
		// If an order update has already set orderLoaded, that update has already picked the
		// screen. The payment is started here either way (the update leaves it to this method).
		if (!orderLoaded)
		{
			decideNextScreen();
		}
		maybeStartPayment();
	}
	
	private void registerEvents()
	{
		// Reports the screen to analytics on every resume, not only on creation.
		Analytics.getInstance()
		         .trackScreen(this, ScreenNames.FINISH_ORDER, getClass(),
		             new Bundle());
	}
	
	@Override
	protected void onResume()
	{
		// The network callback registered here is unregistered in onPause. checkNetworkState then
		// brings the screen in line with the current connectivity without waiting for a change.
		super.onResume();
		paymentRequested = false;
		registerNetworkCallback();
		checkNetworkState();
		registerEvents();
	}
	
	@Override
	public void onDragClose()
	{
		// Fades out each of the four invoice layers that is still at least partly visible, over
		// 150 ms. After the same 150 ms, hideInvoiceAnimated runs and hides the layers and
		// detaches the invoice.
		if (invoiceBackground.getAlpha() > 0)
		{
			invoiceBackground.animate()
			                 .alpha(0)
			                 .setDuration(150)
			                 .start();
		}
		if (invoiceContainer.getAlpha() > 0)
		{
			invoiceContainer.animate()
			                .alpha(0)
			                .setDuration(150)
			                .start();
		}
		if (invoiceView.getAlpha() > 0)
		{
			invoiceView.animate()
			           .alpha(0)
			           .setDuration(150)
			           .start();
		}
		if (draggableContainer.getAlpha() > 0)
		{
			draggableContainer.animate()
			                  .alpha(0)
			                  .setDuration(150)
			                  .start();
		}
		new Handler().postDelayed(this::hideInvoiceAnimated, 150);
	}
	
	// endregion
	
	@Override
	protected void onOnline()
	{
		// The connectivity check is repeated inside the callback. subscribeOrderState does nothing
		// while its stream is still alive, and retryDistribution acts only while a payment is in
		// progress.
		if (isOnline())
		{
			subscribeOrderState();
			retryDistribution();
			hideOfflineState();
		}
	}
	
	@Override
	protected void onPaymentRequiredChanged()
	{
		// Acts only when the order needs payment and is not ready. A missing options view is
		// created and shown. An existing one is only refreshed, so a completion view already on
		// screen stays in place.
		if (OrderManager.getInstance()
		                .isPaymentRequired() && !OrderManager.getInstance()
		                                                     .isOrderReady())
		{
			if (paymentOptionsView == null)
			{
				initPaymentOptions();
				showPaymentUi();
			}
			paymentOptionsView.refreshOptions();
		}
	}
	
	@Override
	protected void onOffline()
	{
		// Offline, the card, Google Pay and distribution streams are stopped, but
		// paymentInProgress is left as it is, so onOnline can resubscribe. The order-state stream
		// stays alive.
		if (!isOnline())
		{
			showOfflineState();
			cancelCardPaymentSubscription();
			cancelGpayPaymentSubscription();
			cancelDistributionSubscription();
		}
	}
	
	// region SHOWING PROGRESS
	
	private void showSharing()
	{
		// sharingShown is set before the sharing screen opens, so onSharingLoaded will not also
		// offer a rating. Rating is offered through maybeRate when sharing closes.
		sharingShown = true;
		BalanceManager.getInstance()
		              .markSharingShown();
		Analytics.getInstance()
		         .trackSharingShown();
		SharingActivity.start(this, SharingActivity.Mode.ORDER_FINISH, this::maybeRate);
	}
	
	private void showOverlay()
	{
		if (waitFlap != null)
		{
			waitFlap.setVisibility(View.VISIBLE);
		}
	}
	
	private void hidePaymentWait()
	{
		if (waitFlap != null)
		{
			waitFlap.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns early while the completion view is attached and shown. Otherwise the dialog opens
	 * only for a finished order, which also includes the case of no active order.
	 */
	private void showProgress()
	{
		if (completionView != null && completionView.isAttachedToWindow() && completionView.isShown())
		{
			return;
		}
		if (progressDialog != null && !progressDialog.isShowing() && isOrderFinished())
		{
			progressDialog.show();
		}
	}
	
	private void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}
	
	// endregion
	// region PAYMENT HANDLING
	
	private void refreshPaymentSummary()
	{
		// Posted 500 ms after a card or Google Pay selection, so the summary is redrawn after the
		// options view has handled the selection.
		if (paymentOptionsView != null)
		{
			paymentOptionsView.refreshSummary();
		}
	}
	
	/**
	 * Chooses the options view, the completion view or a return to the main screen. Selection and
	 * state are reset first, so every check below sees a fresh PaymentManager state, and a running
	 * payment timer restarts from zero.
	 */
	private void decideNextScreen()
	{
		OrderManager   orderManager   = OrderManager.getInstance();
		PaymentManager paymentManager = PaymentManager.getInstance();
		PaymentOptions options        = paymentManager.getOptions();
		paymentManager.resetSelection();
		paymentManager.resetState();
		if (paymentManager.isPaymentTimerRunning())
		{
			paymentManager.restartPaymentTimer();
		}
		// An existing, not yet ready order that is waiting for a choice or a payment always gets
		// the options view, before any of the shortcuts below.
		if (!orderManager.isOrderMissing() && !orderManager.isOrderReady() &&
		    (paymentManager.isWaitingForSelection() || paymentManager.isWaitingForPayment()))
		{
			showPaymentUi();
			return;
		}
		// Both shortcuts go straight to completion because, for these splits, nothing is left to
		// pay on this screen.
		if (isOnlyTipsPayment())
		{
			showCompletion(null);
			return;
		}
		if (isSimpleCashPayment())
		{
			showCompletion(null);
			return;
		}
		// The options path opens when payment is enabled, the order exists and is not ready, and
		// at least one of these holds: auto retry is off, a payment or timer is running, the
		// payment is not from the balance, or QR payment is chosen. Example: auto retry on,
		// balance payment, nothing running, no QR, so this block is skipped and completion is
		// shown.
		if ((!paymentManager.isAutoRetryEnabled() || paymentManager.isPaymentInProgress() || paymentManager.isPaymentTimerRunning() ||
		     !paymentManager.isBalancePayment() || options.isQrPayment()) && !paymentManager.isPaymentDisabled() &&
		    !orderManager.isOrderMissing() && !orderManager.isOrderReady())
		{
			// An unfinished order paid only by cash (for example cash 300, card 0, not deferred)
			// has nothing to settle here. Pending crew type changes are applied, and the screen
			// returns to the main screen after cleanup.
			if (!isOrderFinished() && !options.isDeferred() && options.getCashAmount() > 0 && options.getCardAmount() == 0)
			{
				// возврат на главный экран
				if (CrewTypeManager.getInstance()
				                   .hasPendingChanges())
				{
					CrewTypeManager.getInstance()
					               .setHasPendingChanges(false);
					CrewTypeManager.getInstance()
					               .applyPendingChanges();
				}
				MainActivity.start(this);
				finishOrderCleanup();
				finish();
				return;
			}
			// QR mode is switched on only when payment is still allowed and the order state is not
			// yet complete.
			if (options.isQrPayment() && paymentOptionsView != null && !isOrderStateComplete() && options.isPaymentAllowed())
			{
				paymentOptionsView.setQrMode(true);
			}
			if (!isOrderStateComplete())
			{
				showPaymentUi();
				return;
			}
		}
		// Every case that does not return above ends on the completion view.
		showCompletion(null);
	}
	
	public void openMarket()
	{
		// Tries the store app's scheme first, then the web page for the same package id. If no app
		// can open either one, a snackbar is shown instead of starting an activity.
		final String packageName = getPackageName();
		Uri marketUri = Uri.parse("market://details?id=" + packageName);
		Uri playStoreUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, playStoreUri);
		PackageManager packageManager = getPackageManager();
		if (marketIntent.resolveActivity(packageManager) != null)
		{
			startActivity(marketIntent);
		}
		else if (playStoreIntent.resolveActivity(packageManager) != null)
		{
			startActivity(playStoreIntent);
		}
		else
		{
			showSnackbar(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
		}
	}
	
	// region PAYMENT
	
	private void onPaymentSuccess()
	{
		// Clears the payment overlays and state, disposes every stream in the composite, and
		// switches to the main screen 750 ms later. The snackbar is skipped when isOnlyTipsPayment
		// holds.
		dismissProgress();
		hideFamilyViews();
		if (!isOnlyTipsPayment())
		{
			showSnackbar(rootView, R.string.activity_finish_order_payment_success, false);
		}
		clearPaymentState();
		hidePaymentWait();
		disposeAll();
		paymentPending = false;
		
		new Handler().postDelayed(this::navigateToMain, 750);
	}
	
	private void onPaymentError(@NonNull Throwable throwable)
	{
		// While offline the error changes nothing here, because onOffline has already stopped the
		// payment streams and onOnline will retry. Online, the payment streams stop, the error is
		// logged and shown once per attempt, and the pay button is enabled again.
		if (isOnline())
		{
			cancelCardPaymentSubscription();
			cancelGpayPaymentSubscription();
			dismissProgress();
			CrashLogger.getInstance().logException(throwable);
			if (!errorShown)
			{
				errorShown = true;
				showPaymentError();
			}
			clearPaymentState();
			paymentPending = false;
			if (paymentOptionsView != null)
			{
				paymentOptionsView.setPayButtonState(true);
			}
			paymentInProgress = false;
		}
	}
	
	private void showPaymentFailureDialog()
	{
		// Progress is dismissed only when no payment is pending. The dialog itself requires that
		// the hold dialog was shown and that its OK button cleared paymentFailureDismissed.
		if (!paymentPending)
		{
			dismissProgress();
		}
		if (!onHoldShown)
		{
			return;
		}
		if (paymentFailureDismissed)
		{
			return;
		}
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.setTitleRes(R.string.finish_order_activity_payment_failure_title);
		messageDialog.setMessageRes(R.string.finish_order_activity_payment_failure);
		messageDialog.setButtonRes(R.string.available_crews_status_cancel_order_dialog_negative_button);
		messageDialog.setCancelable(false);
		messageDialog.setOnButtonClick(this::setPaymentDismissed);
		messageDialog.showSafely(getSupportFragmentManager(), null, this);
	}
	
	/**
	 * This is the failure dialog's button action; it blocks the dialog until the next OK on the
	 * hold dialog.
	 */
	private void setPaymentDismissed()
	{
		paymentFailureDismissed = true;
	}
	
	/**
	 * This is the hold dialog's OK action; it lets showPaymentFailureDialog appear once.
	 */
	private void resetPaymentDismissed()
	{
		paymentFailureDismissed = false;
	}
	
	private void showHoldDialog()
	{
		// onHoldShown is not set here. The caller in onOrderStateLoaded sets it after this call,
		// so the early return applies only to later calls.
		dismissProgress();
		if (onHoldShown)
		{
			return;
		}
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.setTitleRes(R.string.dialog_alert_title);
		messageDialog.setMessageRes(R.string.finish_order_activity_hold_confirm_wait);
		messageDialog.setButtonRes(R.string.app_ok);
		messageDialog.setCancelable(false);
		messageDialog.setOnButtonClick(this::resetPaymentDismissed);
		messageDialog.showSafely(getSupportFragmentManager(), null, this);
	}
	
	// endregion
	// region FUNDS FILLING
	
	private void initFundsViews()
	{
		// The progress message text is set once here; the showing and hiding happen in the family
		// view methods.
		fundsShadow = findViewById(R.id.funds_filling_shadow);
		transferProgress = findViewById(R.id.funds_filling_transfer_progress);
		transferProgressMsg = findViewById(R.id.funds_filling_transfer_progress_msg);
		transferProgressMsg.setText(R.string.order_finish_payment_in_progress);
	}
	
	// endregion
	// region FAMILY PAYMENT HANDLING
	
	private void initFamilyViews()
	{
		// The error texts are set once; showFamilyError only toggles visibility.
		paymentErrorBackground = findViewById(R.id.family_payment_error_background);
		paymentErrorHeader = findViewById(R.id.family_payment_error_header);
		paymentErrorMsg = findViewById(R.id.family_payment_error_msg);
		paymentErrorHeader.setText(R.string.family_payment_error_title);
		paymentErrorMsg.setText(R.string.family_payment_error_msg);
	}
	
	private void showFamilyPaymentViews()
	{
		// Progress variant: shadow, spinner and message are visible, and the error views are
		// hidden.
		fundsShadow.setVisibility(View.VISIBLE);
		transferProgress.setVisibility(View.VISIBLE);
		transferProgressMsg.setVisibility(View.VISIBLE);
		paymentErrorBackground.setVisibility(View.GONE);
		paymentErrorHeader.setVisibility(View.GONE);
		paymentErrorMsg.setVisibility(View.GONE);
	}
	
	private void showFamilyError()
	{
		// Error variant: the same shadow, with the spinner swapped for the error background,
		// header and message.
		fundsShadow.setVisibility(View.VISIBLE);
		transferProgress.setVisibility(View.GONE);
		transferProgressMsg.setVisibility(View.GONE);
		paymentErrorBackground.setVisibility(View.VISIBLE);
		paymentErrorHeader.setVisibility(View.VISIBLE);
		paymentErrorMsg.setVisibility(View.VISIBLE);
	}
	
	private void hideFamilyViews()
	{
		fundsShadow.setVisibility(View.GONE);
		transferProgress.setVisibility(View.GONE);
		transferProgressMsg.setVisibility(View.GONE);
		paymentErrorBackground.setVisibility(View.GONE);
		paymentErrorHeader.setVisibility(View.GONE);
		paymentErrorMsg.setVisibility(View.GONE);
	}
	
	private void hideProgressViews()
	{
		hideFamilyViews();
	}
	
	/**
	 * Handles a failed cash confirmation from onCashPayment. Afterwards the state stream is
	 * cancelled and subscribed again, because subscribeOrderState ignores the call while the old
	 * subscription is alive.
	 */
	private void onCancelError(@NonNull Throwable throwable) throws Exception
	{
		PaymentManager paymentManager = PaymentManager.getInstance();
		if (paymentManager.isOrderClosedError(throwable))
		{
			showSnackbar(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
		}
		else
		{
			showPaymentError();
		}
		CrashLogger.getInstance().logException(throwable);
		cancelStateSubscription();
		subscribeOrderState();
	}
	
	/**
	 * An unfinished order counts as paid straight away. For a finished order, the state stream is
	 * stopped during the confirmation and restarted by reloadOnState on success or by
	 * onCancelError on failure.
	 */
	private void onCashPayment()
	{
		if (!isOrderFinished())
		{
			onPaymentSuccess();
			return;
		}
		cancelStateSubscription();
		disposables.add(PaymentManager.getInstance().confirmPayment(false, true)
		                            .subscribeOn(Schedulers.io())
		                            .observeOn(AndroidSchedulers.mainThread())
		                            .subscribe(this::reloadOnState, this::onCancelError));
	}
	
	private void reloadOnState() throws Exception
	{
		// Syncs the cashless selection flag with the current options, then restarts the state
		// stream. The cancel must come first, or subscribeOrderState would return without
		// subscribing.
		PaymentOptions paymentOptions = PaymentManager.getInstance()
		                                              .getOptions();
		
		PaymentManager.getInstance()
		              .setCashlessSelected(paymentOptions.isCashlessPayment());
		cancelStateSubscription();
		subscribeOrderState();
	}
	
	/**
	 * The stream goes into the composite but not into distributionSubscription, so
	 * cancelDistributionSubscription does not stop it; disposeAll does. On success the callback
	 * runs on the main thread.
	 */
	private void requestDistribution(double cash, double cashless, double bonuses, double gpayCash, ActionCallback callback)
	{
		disposables.add(PaymentManager.getInstance()
		                            .distributePayment(cash, cashless, bonuses, gpayCash, false)
		                            .subscribeOn(Schedulers.io())
		                            .observeOn(AndroidSchedulers.mainThread())
		                            .subscribe(callback::run, this::onDistributionError));
	}
	
	/**
	 * After a confirmed split, the options view is shown again with the distributed amounts.
	 */
	private void onDistributionDone()
	{
		dismissProgress();
		showPaymentUi();
	}
	
	/**
	 * An order-closed error stops the state stream and leaves the screen through
	 * finishAndNavigate. Any other error is logged and reported, and the screen stays as it is.
	 */
	private void onDistributionError(@NonNull Throwable e) throws Exception
	{
		dismissProgress();
		if (!PaymentManager.getInstance()
		                   .isOrderClosedError(e))
		{
			CrashLogger.getInstance().logException(e);
			showSnackbar(rootView, R.string.activity_finish_order_distribution_error, false);
		}
		else
		{
			cancelStateSubscription();
			finishAndNavigate();
		}
	}
	
	/**
	 * An unfinished order goes to the main screen. A finished order with an active order loads its
	 * final state once; with no active order, completion is shown without loaded options.
	 */
	private void finishAndNavigate()
	{
		if (!isOrderFinished())
		{
			if (CrewTypeManager.getInstance()
			                   .hasPendingChanges())
			{
				CrewTypeManager.getInstance()
				               .setHasPendingChanges(false);
				CrewTypeManager.getInstance()
				               .applyPendingChanges();
			}
			MainActivity.start(this);
			
			finishOrderCleanup();
			finish();
			return;
		}
		// disposeAll runs before the request. orderStateSubscription is not in the composite, so
		// only onDestroy disposes it.
		disposeAll();
		OrderManager orderManager = OrderManager.getInstance();
		ActiveOrder  activeOrder  = orderManager.getActiveOrder();
		if (activeOrder != null)
		{
			orderStateSubscription = orderManager.requestOrderState(activeOrder.getId())
			                                     .subscribeOn(Schedulers.io())
			                                     .observeOn(AndroidSchedulers.mainThread())
			                                     .subscribe(this::applyOrderState, this::onOrderStateError);
			return;
		}
		showCompletion(null);
	}
	
	/**
	 * The options are reset and filled with the amounts the server reports as paid, so the
	 * completion view shows the paid amounts. With no options, completion gets null.
	 */
	private void applyOrderState(@NonNull OrderForStateResponse state) throws Exception
	{
		PaymentOptions paymentOptions = PaymentManager.getInstance()
		                                              .getOptions();
		if (paymentOptions != null)
		{
			paymentOptions.reset();
			paymentOptions.setPaidAmounts(
				state.getCashPaid(),
				state.getCashlessPaid(),
				state.getBonusPaid()
			);
		}
		showCompletion(paymentOptions);
	}
	
	/**
	 * A failed state request still leads to completion, with no loaded options.
	 */
	private void onOrderStateError(@NonNull Throwable e) throws Exception
	{
		CrashLogger.getInstance().logException(e);
		showCompletion(null);
	}
	
	/**
	 * The field is cleared only when a live stream was disposed.
	 */
	private void cancelDistributionSubscription()
	{
		if (distributionSubscription != null && !distributionSubscription.isDisposed())
		{
			distributionSubscription.dispose();
			distributionSubscription = null;
		}
	}
	// endregion
	// endregion
	// region PAYMENT FLOWS
	
	private void maybeRate()
	{
		// Runs as the sharing screen's close callback. The rating dialog needs both the enabled
		// switch and the ask check from BalanceManager.
		BalanceManager balanceManager = BalanceManager.getInstance();
		if (balanceManager.isRateEnabled() && balanceManager.shouldAskRate())
		{
			showRateDialog();
		}
	}
	
	private void showRateDialog()
	{
		// The flag is set before show(), so even when show() throws IllegalStateException the
		// dialog is not tried again in this activity.
		if (!rateDialogShown)
		{
			rateDialogShown = true;
			try
			{
				RateAppDialog rateAppDialog = new RateAppDialog();
				rateAppDialog.setListener(this);
				rateAppDialog.setCancelable(false);
				rateAppDialog.show(getSupportFragmentManager(), "RATE_APP_DIALOG_TAG");
			}
			catch (IllegalStateException e)
			{
				CrashLogger.getInstance().logException(e);
			}
		}
	}
	
	private void finishPaymentSuccess()
	{
		// The composite is cleared before finishAndNavigate, which may start a new
		// orderStateSubscription outside the composite. The snackbar is skipped when
		// isOnlyTipsPayment holds.
		disposeAll();
		dismissProgress();
		finishAndNavigate();
		if (!isOnlyTipsPayment())
		{
			showSnackbar(rootView,
			             R.string.activity_finish_order_payment_success, false);
		}
		clearPaymentState();
		hidePaymentWait();
		Analytics.getInstance()
		         .trackPaymentSuccess();
		paymentPending = false;
	}
	
	private void confirmPayment()
	{
		// An unfinished order takes the local success path and makes no server call. Otherwise the
		// server confirmation success leads to finishPaymentSuccess, and its errors go to
		// onPaymentCancelError.
		if (!isOrderFinished())
		{
			onPaymentSuccess();
			return;
		}
		disposables.add(PaymentManager.getInstance()
		                            .confirmPayment(true, true)
		                            .subscribeOn(Schedulers.io())
		                            .observeOn(AndroidSchedulers.mainThread())
		                            .subscribe(this::finishPaymentSuccess, this::onPaymentCancelError));
	}
	
	/**
	 * Clears the stored ids, order services and streams of the order, stops the payment timer and
	 * tracker, and removes the order. PaymentManager.clear runs last, after every step that reads
	 * its options or looks up the active order.
	 */
	private void finishOrderCleanup()
	{
		clearGpayIds();
		clearPaymentIds();
		clearOrderIdData();
		resetOrderServices();
		cancelDistributionSubscription();
		cancelStateSubscription();
		if (PaymentManager.getInstance()
		                  .isPaymentTimerRunning())
		{
			PaymentManager.getInstance()
			              .stopPaymentTimer();
		}
		hidePaymentWait();
		disposeAll();
		removeOrderData();
		Tracker
			.getInstance()
			.stop();
		PaymentManager.getInstance()
		              .setTrackingEnabled(true);
		PaymentManager.getInstance()
		              .clear();
	}
	
	private void updateCompletionList(List<String> fileIds)
	{
		// Called through the history callback built in createHistoryCallback.
		completionView.setMediaFileIds(fileIds);
	}
	
	private void requestPaymentCheck(@Nullable String cardId)
	{
		// Sends the paymentId stored by handlePaymentAction together with the second argument.
		// onAuthAmountEntered passes the amount the user entered there. The result goes through
		// onPaymentResult like any other payment result.
		disposables.add(PaymentManager.getInstance()
		                            .confirmCardAuth(paymentId, cardId)
		                            .subscribeOn(Schedulers.io())
		                            .observeOn(AndroidSchedulers.mainThread())
		                            .subscribe(this::onPaymentResult, this::onPaymentError)
		);
	}
	
	public void reloadPaymentOptions()
	{
		// Both the success and the error handler hide the overlay, so it never stays up after the
		// load ends.
		showOverlay();
		if (paymentOptionsView != null)
		{
			paymentOptionsView.showLoading();
		}
		disposables.add(ClientInfoHolder.getInstance()
		                              .loadClientInfo()
		                              .subscribeOn(Schedulers.io())
		                              .observeOn(AndroidSchedulers.mainThread())
		                              .subscribe(this::onClientsLoaded, this::onClientsLoadError));
	}
	
	/**
	 * The loaded list itself is not read; the options view reads client data on its own.
	 */
	private void onClientsLoaded(List clients) throws Exception
	{
		if (paymentOptionsView != null)
		{
			paymentOptionsView.onClientsLoaded();
		}
		hidePaymentWait();
	}
	
	private void onClientsLoadError(Throwable e) throws Exception
	{
		if (paymentOptionsView != null)
		{
			paymentOptionsView.onClientsLoadError();
		}
		hidePaymentWait();
		CrashLogger.getInstance().logException(e);
	}
	
	private void checkRateDialog()
	{
		// Runs 500 ms after showCompletion. onSharingLoaded then picks between the sharing screen
		// and the rating dialog. Load errors are only logged.
		disposables.add(ClientInfoHolder.getInstance()
		                              .loadClientInfo()
		                              .subscribeOn(Schedulers.io())
		                              .observeOn(AndroidSchedulers.mainThread())
		                              .subscribe(this::onSharingLoaded, FinishOrderActivity::logError));
	}
	
	/**
	 * Decides whether to confirm the payment now. Each early return waits for a later order
	 * update, timer event or user action. Example: a timer running for a card payment that is
	 * waiting for neither selection nor bonus returns here, and nothing starts.
	 */
	private void maybeStartPayment()
	{
		PaymentManager paymentManager = PaymentManager.getInstance();
		PaymentOptions paymentOptions = paymentManager.getOptions();
		if ((paymentManager.isPaymentTimerRunning() && !paymentOptions.isGpayPayment() && !paymentManager.isWaitingForSelection() &&
		     !paymentManager.isBonusPaymentReady()))
		{
			return;
		}
		if (PaymentManager.getInstance()
		                  .isPaymentInProgress())
		{
			return;
		}
		// Any cash share (for example cash 200, card 0) is confirmed at once, before any card or
		// Google Pay check.
		if (paymentOptions.getCashAmount() != 0)
		{
			confirmPayment();
			return;
		}
		// Progress is shown but the method goes on, so the checks below can still confirm.
		if (paymentManager.isProcessing() && !paymentOptions.isDeferred())
		{
			showProgress();
		}
		if (paymentManager.isTimedOut())
		{
			return;
		}
		// A Google Pay split waits while Google Pay is blocked, disabled for orders, or deferred.
		if (paymentOptions.isGpayPayment() && paymentManager.isGpayBlocked() ||
		    paymentOptions.isGpayPayment() && !OrderManager.getInstance()
		                                                   .isGpayEnabled() ||
		    paymentOptions.isGpayPayment() && paymentOptions.isDeferred())
		{
			return;
		}
		// The payment has started but the card side is not ready and the order exists, so the
		// method shows progress and waits.
		if (paymentManager.isPaymentStarted() && !paymentManager.isCardPaymentReady() && !OrderManager.getInstance()
		                                                                                              .isOrderMissing())
		{
			showProgress();
			return;
		}
		// Neither a cashless nor a card part is ready. Bonus-only readiness shows progress and
		// waits. Otherwise the method goes on only for a deferred, required payment that is not
		// from the balance and not by Google Pay, card or QR.
		if (!paymentManager.isCashlessPaymentReady() && !paymentManager.isCardPaymentReady())
		{
			if (paymentManager.isBonusPaymentReady())
			{
				showProgress();
				return;
			}
			if (!paymentOptions.isDeferred() || paymentManager.isBalancePayment() || paymentOptions.isGpayPayment() ||
			    !OrderManager.getInstance()
			                 .isPaymentRequired() || paymentOptions.isCardPayment() || paymentOptions.isQrPayment())
			{
				return;
			}
		}
		else if (isOrderStateComplete() || !paymentOptions.isPaymentAllowed())
		{
			return;
		}
		showProgress();
		confirmPayment();
	}
	// endregion
	// region SUBSCRIPTIONS
	
	private void disposeAll()
	{
		// Uses clear rather than dispose, so the composite accepts later subscriptions, for
		// example those from finishAndNavigate or showCompletion.
		disposables.clear();
	}
	
	private void cancelCardPaymentSubscription()
	{
		// Disposing here does not remove the stream from the composite; the field is nulled so the
		// next start builds a new stream.
		if (cardPaymentSubscription != null && !cardPaymentSubscription.isDisposed())
		{
			cardPaymentSubscription.dispose();
			cardPaymentSubscription = null;
		}
	}
	
	private void cancelGpayPaymentSubscription()
	{
		if (gpayPaymentSubscription != null && !gpayPaymentSubscription.isDisposed())
		{
			gpayPaymentSubscription.dispose();
			gpayPaymentSubscription = null;
		}
	}
	
	private void cancelStateSubscription()
	{
		if (stateSubscription != null && !stateSubscription.isDisposed())
		{
			stateSubscription.dispose();
			stateSubscription = null;
		}
	}
	
	private void subscribeDistribution()
	{
		// Subscribes only when an active order exists and PaymentManager reports a pending payment
		// for it. This runs once, from the first order update.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder == null)
		{
			return;
		}
		PaymentManager paymentManager = PaymentManager.getInstance();
		if (!paymentManager.hasPendingPayment(activeOrder))
		{
			return;
		}
		distributionSubscription = paymentManager.observePaymentResult(activeOrder, true)
		                                         .subscribeOn(Schedulers.io())
		                                         .observeOn(AndroidSchedulers.mainThread())
		                                         .subscribe(this::onDistributionResult, this::onPaymentError);
		disposables.add(distributionSubscription);
	}
	
	private void onDistributionResult(PaymentResult result) throws Exception
	{
		// A result without a status is ignored. A status that is neither pending, confirmation,
		// success nor failure ends the wait and drops the stream. Any of those four is handled by
		// onPaymentResult with progress shown.
		if (result != null && result.getStatus() != null)
		{
			if (!result.isPending() && !result.needsConfirmation() && !result.isSuccess() && !result.isFailed())
			{
				dismissProgress();
				cancelDistributionSubscription();
			}
			else
			{
				showProgress();
				onPaymentResult(result);
			}
		}
	}
	
	private void retryDistribution()
	{
		// Unlike subscribeDistribution, this does not check for a pending payment, and it sends
		// results straight to onPaymentResult.
		if (paymentInProgress)
		{
			ActiveOrder    activeOrder    = OrderManager.getInstance()
			                                            .getActiveOrder();
			PaymentManager paymentManager = PaymentManager.getInstance();
			if (activeOrder != null)
			{
				distributionSubscription = paymentManager.observePaymentResult(activeOrder, true)
				                                         .subscribeOn(Schedulers.io())
				                                         .observeOn(AndroidSchedulers.mainThread())
				                                         .subscribe(this::onPaymentResult, this::onPaymentError);
				disposables.add(distributionSubscription);
			}
		}
	}
	
	private void onPaymentResult(PaymentResult result)
	{
		// A null result means there is no payment, so the options come back and the card and
		// Google Pay streams stop.
		if (result == null)
		{
			showPaymentOptionsAgain();
			cancelCardPaymentSubscription();
			cancelGpayPaymentSubscription();
			return;
		}
		ActiveOrder    activeOrder    = OrderManager.getInstance()
		                                            .getActiveOrder();
		PaymentManager paymentManager = PaymentManager.getInstance();
		PaymentOptions options        = paymentManager.getOptions();
		// The branches are checked in order. A confirmation request is handled only once per
		// attempt; after that, a result that still asks for confirmation falls through to the
		// success, failure and pending checks.
		if (result.needsConfirmation() && !confirmationShown)
		{
			confirmationShown = true;
			handlePaymentAction(result);
		}
		else if (result.isSuccess() && !options.isHoldConfirmWaiting())
		{
			// Activity.finishActivity closes any activity this screen started with that request
			// code. 525 is the code whose RESULT_OK starts polling in onActivityResult.
			finishActivity(525);
			finishActivity(351);
			options.setGpayPaymentId(null);
			// confirmPayment finishes through onPaymentSuccess or finishPaymentSuccess, so a
			// success without a hold wait leaves this screen.
			confirmPayment();
			cancelCardPaymentSubscription();
			cancelGpayPaymentSubscription();
			cancelDistributionSubscription();
			paymentInProgress = false;
			paymentManager.updatePaymentState(activeOrder);
		}
		else if (result.isFailed())
		{
			finishActivity(525);
			finishActivity(351);
			showPaymentOptionsAgain();
			cancelCardPaymentSubscription();
			cancelGpayPaymentSubscription();
			cancelDistributionSubscription();
			paymentInProgress = false;
			paymentManager.updatePaymentState(activeOrder);
			dismissProgress();
			if (!errorShown)
			{
				errorShown = true;
				showPaymentError();
			}
			if (paymentOptionsView != null)
			{
				paymentOptionsView.setPayButtonState(true);
			}
			// The ids of the failed attempt are dropped after the error is shown and the pay
			// button is enabled again.
			clearGpayIds();
			clearPaymentIds();
		}
		else if (result.isPending())
		{
			paymentManager.markPaymentPending(activeOrder);
		}
		// The reported balance is applied after whichever branch ran above.
		String balance = result.getBalance();
		if (!TextUtils.isEmpty(balance))
		{
			try
			{
				options.setBalance(Double.parseDouble(balance));
			}
			catch (NumberFormatException e)
			{
				// an unparsable balance is left unchanged
			}
		}
	}
	
	/**
	 * Handles polled tips updates. Success and final failure both stop polling and close the
	 * activity with code 351; only success saves the amount and locks the award link.
	 * WAITING_CONFIRM with both confirmation fields opens the bank page once, and other statuses
	 * wait for the next update.
	 */
	private void onTipsTransaction(TipsTransaction tipsTransaction)
	{
		if (tipsTransaction != null)
		{
			BaseTransaction.Status status = tipsTransaction.getStatus();
			if (status == BaseTransaction.Status.SUCCESS)
			{
				finishActivity(351);
				if (tipsSubscription != null)
				{
					tipsSubscription.dispose();
					tipsSubscription = null;
				}
				if (completionView != null)
				{
					completionView.setActionButtonEnabled(true);
					completionView.setActionButtonInProgress(false);
					completionView.setProgressVisible(false);
					completionView.showTipsSuccess();
					completionView.setAwardLinkClickable(false);
				}
				saveAwardAmount();
			}
			else
			{
				if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED)
				{
					if (status == BaseTransaction.Status.WAITING_CONFIRM &&
					    !TextUtils.isEmpty(tipsTransaction.getConfirmation()) &&
					    !TextUtils.isEmpty(tipsTransaction.getConfirmationPath()) &&
					    !confirmationShown)
					{
						confirmationShown = true;
						PaymentManager.getInstance()
						              .setOrderTag(
							              tipsTransaction.getConfirmationPath());
						PaymentAuthActivity.startForTips(this);
					}
				}
				else
				{
					finishActivity(351);
					if (tipsSubscription != null)
					{
						tipsSubscription.dispose();
						tipsSubscription = null;
					}
					if (completionView != null)
					{
						completionView.setActionButtonEnabled(true);
						completionView.setActionButtonInProgress(false);
						completionView.setProgressVisible(false);
						completionView.showMainMode();
						completionView.setAwardLinkClickable(true);
					}
					showTipsError();
				}
			}
		}
	}
	
	private void subscribeOrderState()
	{
		// At most one live subscription; a second call is ignored until the old one is cancelled.
		if (stateSubscription != null && !stateSubscription.isDisposed())
		{
			return;
		}
		// Pipeline: each active order update may first apply a saved card payment (io). The screen
		// logic and the paid or failed check run on the main thread, isPaymentReady filters, the
		// payment state is requested on io, and onPaymentResult runs on the main thread.
		stateSubscription = OrderManager.getInstance()
		                                .observeActiveOrder()
		                                .subscribeOn(Schedulers.io())
		                                .flatMap(this::fetchPaymentState)
		                                .observeOn(AndroidSchedulers.mainThread())
		                                .map(this::onOrderStateLoaded)
		                                .map(this::checkPaymentOptions)
		                                .filter(this::isPaymentReady)
		                                .observeOn(Schedulers.io())
		                                .flatMapSingle(FinishOrderActivity::requestCardPaymentState)
		                                .observeOn(AndroidSchedulers.mainThread())
		                                .doOnError(this::onPaymentError)
		                                .subscribe(this::onPaymentResult, this::onPaymentError);
		disposables.add(stateSubscription);
	}
	
	private ActiveOrder checkPaymentOptions(ActiveOrder order)
	{
		// Runs for every order update after onOrderStateLoaded and passes the same order on to the
		// filter.
		PaymentOptions paymentOptions = PaymentManager.getInstance()
		                                              .getOptions();
		// A paid state finishes the payment. A failed state arms the options analytics and, unless a payment
		// is still pending, dismisses progress and shows the error once. errorShown is set even
		// when auto retry hides the snackbar, so no later snackbar appears for this failure.
		if (paymentOptions.isPaid() && !paymentOptions.isHoldConfirmWaiting())
		{
			finishActivity(525);
			finishPaymentSuccess();
		}
		else if (paymentOptions.isPaymentFailed() && !paymentOptions.isHoldConfirmWaiting())
		{
			finishActivity(525);
			shouldTrackOptionsShown = true;
			if (!paymentPending)
			{
				dismissProgress();
				if (!isOrderFinished())
				{
					showFamilyError();
				}
			}
			if (!errorShown && !paymentPending)
			{
				errorShown = true;
				if (!PaymentManager.getInstance()
				                   .isAutoRetryEnabled())
				{
					showPaymentError();
				}
			}
		}
		// A card-paid order stores the token read for the current session user, and a bonus-paid
		// order marks the bonus as used. Other orders change neither.
		if (order.isPaidByCard())
		{
			saveCardToken(getCardToken());
		}
		else
		{
			if (order.isPaidByBonus())
			{
				setBonusUsed(true);
			}
		}
		return order;
	}
	
	/**
	 * Runs no animation itself; it calls setInvoiceVisible(false) through the callback, once
	 * onDragClose has faded the views.
	 */
	public void hideInvoiceAnimated()
	{
		createInvoiceCallback(false)
			.onEnd();
	}
	
	/**
	 * The account route applies only when the active order has a client id above zero and that
	 * client's info is loaded and has an account. Every other case, including no active order,
	 * makes a plain card payment.
	 */
	private Flowable<PaymentResult> createCardPayment(String cardId, double sum)
	{
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null)
		{
			int clientId = activeOrder.getClientId();
			if (clientId > 0)
			{
				ClientInfo clientInfo = ClientInfoHolder.getInstance()
				                                        .getClientInfo(clientId);
				if (clientInfo != null)
				{
					if (clientInfo.hasAccount())
					{
						return PaymentManager.getInstance()
						                     .payForAccount(clientInfo.getAccountId(),
						                                    cardId,
						                                    sum);
					}
					return PaymentManager.getInstance()
					                     .pay(cardId,
					                          sum);
				}
			}
		}
		return PaymentManager.getInstance()
		                     .pay(cardId,
		                          sum);
	}
	
	/**
	 * Adapts createCardPayment to flatMap; the incoming result only triggers the call.
	 */
	private Publisher<PaymentResult> payWithCard(String cardId, double sum, PaymentResult result) throws Exception
	{
		return createCardPayment(cardId, sum);
	}
	
	/**
	 * Requests a Google Pay transaction and turns the Single into a Flowable for the chain in
	 * startGpayPayment.
	 */
	private static Publisher<GpayTransaction> gpayFlow(PaymentManager paymentManager, PaymentResult result) throws Exception
	{
		return paymentManager.requestGpayTransaction()
		                     .toFlowable();
	}
	
	private Publisher<PaymentResult> createGpayPaymentSource(double sum, GpayTransaction transaction) throws Exception
	{
		// Pays through the card id that the Google Pay transaction reports, by the same account or
		// plain route as a card payment.
		return createCardPayment(transaction.getCardId(), sum);
	}
	
	private static Publisher<PaymentResult> observeCardPaymentState(PaymentManager paymentManager, ActiveOrder activeOrder,
		PaymentResult result) throws Exception
	{
		// After the payment call, the chain switches to the order's payment state updates; the
		// incoming result is not used.
		return paymentManager.observePaymentState(activeOrder, true);
	}
	
	private static Publisher<PaymentResult> createPaymentFlow(PaymentManager paymentManager, ActiveOrder activeOrder,
		PaymentResult result) throws Exception
	{
		// Used as the last step of the Google Pay chain; it observes the order's payment state the
		// same way as the card chain.
		return paymentManager.observePaymentState(activeOrder, true);
	}
	
	private void onSharingLoaded(List clients) throws
		Exception
	{
		// A null client list shows neither sharing nor rating.
		if (clients != null)
		{
			BalanceManager balanceManager = BalanceManager.getInstance();
			if (balanceManager.shouldShowSharing())
			{
				showSharing();
			}
			// Completion may show twice (before and after paying): after sharing, rating waits for its close.
			else if (!sharingShown && balanceManager.isRateEnabled() && balanceManager.shouldAskRate())
			{
				showRateDialog();
			}
		}
	}
	
	private void onPaymentCancelError(Throwable throwable)
	{
		// A snackbar appears only for a throwable with a message that is not "104" and is not an
		// order-closed error. A null throwable or message, "104", or a closed order leads to
		// completion instead. In every case progress is dismissed and the throwable is logged.
		if (throwable != null && throwable.getMessage() != null && !throwable.getMessage()
		                                                                     .equals("104") &&
		    !PaymentManager.getInstance()
		                   .isOrderClosedError(throwable))
		{
			showSnackbar(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
		}
		else
		{
			showCompletion(null);
		}
		dismissProgress();
		CrashLogger.getInstance().logException(throwable);
	}
	
	private void subscribeOrderDismiss()
	{
		// Subscribes once per activity. The finish time is saved at the same moment, so it records
		// when completion was first shown.
		if (orderDismissSubscription == null)
		{
			saveFinishTime();
			orderDismissSubscription = OrderManager.getInstance()
			                                       .observeOrderDismissed()
			                                       .subscribeOn(Schedulers.io())
			                                       .observeOn(AndroidSchedulers.mainThread())
			                                       .subscribe(this::onOrderDismissed, CrashLogger.getInstance()::logException);
		}
	}
	
	private void onOrderDismissed(Boolean dismissed) throws Exception
	{
		// Only a true value closes the order; false leaves the screen as it is.
		if (dismissed)
		{
			closeOrder();
		}
	}
	
	private boolean isPaymentReady(ActiveOrder order)
	{
		// Example: an auto payment while PaymentManager waits for payment passes. A card payment
		// passes only if startCardPayment or startGpayPayment set paymentRequested since the last
		// resume. Anything else is filtered out.
		PaymentManager paymentManager = PaymentManager.getInstance();
		PaymentOptions options        = paymentManager.getOptions();
		boolean        waiting        = paymentManager.isWaitingForPayment();
		boolean        autoPayment    = options.isAutoPayment();
		boolean        byCard         = options.isCardPayment();
		return autoPayment && waiting || byCard && paymentRequested;
	}
	
	private ActiveOrder onOrderStateLoaded(ActiveOrder order)
	{
		// Only the first order update runs decideNextScreen, maybeStartPayment and
		// subscribeDistribution. On a screen opened ready, startCompletionFlow has decided before
		// this update brought the server's payment status, so the screen is decided again here,
		// but the payment startCompletionFlow started is not started a second time.
		if (!orderLoaded)
		{
			orderLoaded = true;
			decideNextScreen();
			if (!readyToProcessState)
			{
				maybeStartPayment();
			}
			subscribeDistribution();
		}
		// For an aborted order with tips above zero, the completion view redraws its payment info.
		if (order != null && order.isAborted() && completionView != null)
		{
			PaymentOptions paymentOptions = PaymentManager.getInstance()
			                                              .getOptions();
			if (paymentOptions != null && paymentOptions.getTipsAmount() > 0)
			{
				completionView.updatePaymentInfo();
			}
		}
		// Only views attached to the window are refreshed.
		refreshChildViews();
		
		PaymentManager paymentManager = PaymentManager.getInstance();
		PaymentOptions options        = paymentManager.getOptions();
		// A closed card payment fully covered by bonus (for example total 500, bonus 500, card 0),
		// with the card side ready and no QR, is confirmed and ends on completion.
		if (order != null && order.isPaymentClosed())
		{
			double  paymentCard     = options.getCardAmount();
			boolean byCard          = options.isCardPayment();
			double  paymentFull     = options.getTotalCost();
			double  paymentBonus    = options.getBonusAmount();
			if (byCard && paymentCard <= 0 && paymentBonus == paymentFull && paymentManager.isCardPaymentReady() &&
			    !options.isQrPayment())
			{
				confirmPayment();
				dismissProgress();
				showCompletion(null);
				return order;
			}
		}
		// The hold dialog is shown once, with the options view behind it, and the local payment
		// state is cleared so a new attempt can start.
		if (options.isHoldConfirmWaiting() && !onHoldShown)
		{
			showHoldDialog();
			onHoldShown = true;
			showPaymentUi();
			clearPaymentState();
			return order;
		}
		// Shows completion once nothing is left to settle here: no deferred, bonus or balance
		// payment and none in progress, while the order is done, aborted or has a cash share.
		if (completionView == null && !options.isDeferred() &&
		    !PaymentManager.getInstance()
		                   .isPaymentInProgress() && options.getBonusAmount() == 0 && !paymentManager.isBalancePayment() &&
		    (order.isDone() || order.isAborted() || options.getCashAmount() != 0))
		{
			showCompletion(null);
		}
		// The cancel notice is shown once; its confirm button closes the order.
		if (order.hasCancelNotice() && !cancelNotificationShown)
		{
			cancelNotificationShown = true;
			CancelOrderDialog dialog = new CancelOrderDialog();
			String            reason = order.getCancelReason();
			if (!TextUtils.isEmpty(reason))
			{
				dialog.setMessage(reason);
			}
			dialog.setOnConfirm(this::closeOrder);
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
		}
		// An unfinished order that is done or aborted returns to the main screen, and the order
		// data is cleaned up.
		if (!isOrderFinished() && (order.isDone() || order.isAborted()))
		{
			// возврат на главный экран
			if (CrewTypeManager.getInstance()
			                   .hasPendingChanges())
			{
				CrewTypeManager.getInstance()
				               .setHasPendingChanges(false);
				CrewTypeManager.getInstance()
				               .applyPendingChanges();
			}
			MainActivity.start(this);
			hideProgressViews();
			finishOrderCleanup();
			finish();
			return order;
		}
		// Last fallback: a completed state that is neither waiting for payment nor failed shows
		// completion if it is not on screen yet.
		if (completionView == null && isOrderStateComplete() && !paymentManager.isWaitingForPayment() && !options.isPaymentFailed())
		{
			showCompletion(null);
		}
		return order;
	}
	
	/**
	 * Guards against updating views that are built but not in the window; the options view is
	 * refreshed only while attached.
	 */
	private void refreshChildViews()
	{
		if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView))
		{
			paymentOptionsView.refreshOptions();
		}
		if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView))
		{
			paymentOptionsView.refreshSummary();
		}
		if (completionView != null && ViewCompat.isAttachedToWindow(completionView))
		{
			completionView.updatePaymentInfo();
		}
	}
	
	private static SingleSource<PaymentResult> requestCardPaymentState(ActiveOrder order) throws Exception
	{
		// Runs on io inside the state stream for every update that passed isPaymentReady.
		return PaymentManager.getInstance()
		                     .requestPaymentState(order, true);
	}
	
	private Publisher<ActiveOrder> fetchPaymentState(ActiveOrder order) throws Exception
	{
		// Turns the Single from applyCardPayment into a Publisher for the flatMap in
		// subscribeOrderState.
		return applyCardPayment(order).toFlowable();
	}
	
	private Single<ActiveOrder> applyCardPayment(ActiveOrder order)
	{
		// The order passes through unchanged when there are no options, no card id in the options
		// or saved for the order, or no card share. Example: card amount 0 and no card part leaves
		// the order as it is.
		PaymentManager paymentManager = PaymentManager.getInstance();
		PaymentOptions options        = paymentManager.getOptions();
		if (options == null)
		{
			return Single.just(order);
		}
		String cardId = paymentManager.getOptions()
		                              .getCardId();
		if (TextUtils.isEmpty(cardId))
		{
			cardId = paymentManager.getSavedCardId(order.getId());
			if (TextUtils.isEmpty(cardId))
			{
				return Single.just(order);
			}
		}
		boolean hasCardPart = options.hasCardPart();
		double  cardAmount  = options.getCardAmount();
		if (!hasCardPart && !(cardAmount > 0))
		{
			return Single.just(order);
		}
		return paymentManager.applyCardPayment(order, cardId, cardAmount);
	}
	
	private void applyTips()
	{
		// Logs the tips event only when the order's tips service has a positive sum or
		// OrderManager holds a positive tips amount. closeOrder calls it before the active order
		// is removed, because every check here reads that order.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder == null)
		{
			return;
		}
		CrewType crewType = getCrewType();
		if (crewType == null)
		{
			return;
		}
		Requirement requirement = RequirementsProvider
			.getInstance()
			.getTipsRequirement(crewType);
		if (requirement == null)
		{
			return;
		}
		boolean orderHasTips = false;
		List<OrderServiceItem> orderServices = activeOrder.getServices();
		if (orderServices != null && !orderServices.isEmpty())
		{
			// only the first service of the tips requirement is checked
			for (OrderServiceItem orderService : orderServices)
			{
				if (orderService != null && orderService.getId() == requirement.getRequirementId())
				{
					// A null service sum counts as no tips.
					orderHasTips = orderService.getSum() != null && orderService.getSum() > 0;
					break;
				}
			}
		}
		// Tips set in OrderManager count even when the order's services do not show them.
		if (!orderHasTips && OrderManager.getInstance()
		                                 .getTipsAmount() > 0)
		{
			orderHasTips = true;
		}
		if (!orderHasTips)
		{
			return;
		}
		// The logged sum stays 0 when no completion view exists.
		double sum = 0d;
		if (completionView != null)
		{
			sum = completionView.getAwardAmount();
		}
		Bundle event = new Bundle();
		event.putDouble("sum", sum);
		Analytics.getInstance()
		         .logEvent("on_tips_applied", event);
	}
	
	private CrewType getCrewType()
	{
		// Null when there is no active order; applyTips then logs nothing.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null)
		{
			return CrewTypeManager.getInstance()
			                      .getCrewType(activeOrder.getCrewTypeId());
		}
		return null;
	}
	
	private void showPaymentUi()
	{
		// showPaymentUi shows the transfer overlay only for an unfinished order. The options
		// replace whatever the container held.
		if (!isOrderFinished())
		{
			showFamilyPaymentViews();
		}
		replaceContainerContent(R.id.finish_order_content_container, paymentOptionsView);
		completionView = null;  // the options replace a completion shown before
		// The analytics run only while the flag is set. scheduleDelayed sets it again after 750
		// ms, so repeated calls within that time log once.
		if (shouldTrackOptionsShown)
		{
			shouldTrackOptionsShown = false;
			Analytics.getInstance()
			         .trackPaymentOptionsShown();
			sendConfirmOpenEvent();
			scheduleDelayed();
		}
	}
	
	private void showPaymentOptionsAgain()
	{
		// Shows the options again and, if a hold dialog was confirmed, the failure dialog.
		showPaymentUi();
		showPaymentFailureDialog();
	}
	
	private void showCompletion(@Nullable PaymentOptions loadedOptions)
	{
		// An unfinished order leaves for the main screen instead of showing completion. Otherwise
		// a new completion view is built on every call, with the options passed in as the last
		// loaded ones.
		if (!isOrderFinished())
		{
			if (CrewTypeManager.getInstance()
			                   .hasPendingChanges())
			{
				CrewTypeManager.getInstance()
				               .setHasPendingChanges(false);
				CrewTypeManager.getInstance()
				               .applyPendingChanges();
			}
			MainActivity.start(this);
			finishOrderCleanup();
			finish();
			return;
		}
		completionView = new FinishOrderCompletionView(this);
		completionView.setLastLoadedPaymentOptions(loadedOptions);
		completionView.setListener(this);
		completionView.setupViews();
		replaceContainerContent(R.id.finish_order_content_container, completionView);
		dismissProgress();
		// The rating check runs 500 ms after the view is added.
		new Handler().postDelayed(this::checkRateDialog, 500);
		clearGpayIds();
		clearPaymentIds();
		clearOrderIdData();
		// Same resets as resetOrderServices, except that the finished-order variant of the state
		// reset is used.
		resetOrderServicesWithStateUpdate();
		sendOrderFinishEvent();
		sendBonusEvent();
		cancelDistributionSubscription();
		sendPayByQrEvent();
		// After completion no order update is handled any more; the dismissal stream from
		// subscribeOrderDismiss takes over.
		cancelStateSubscription();
		if (PaymentManager.getInstance()
		                  .isPaymentTimerRunning())
		{
			PaymentManager.getInstance()
			              .stopPaymentTimer();
		}
		Analytics.getInstance()
		         .trackCompletionShown();
		subscribeOrderDismiss();
	}
	
	private void showPaymentError()
	{
		// Shared error snackbar for card, Google Pay, distribution and cancel failures.
		showSnackbar(rootView, R.string.activity_finish_order_payment_error, false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 525 restarts polling by paymentId. 421 is a card added either for tips (when the
		// completion view is adding a card) or for order payment. GPAY_ORDER_REQUEST is the Google Pay result for
		// the order, and 47 is the Google Pay result for tips, as requested in onTipsByGpay.
		if (requestCode == 525 && resultCode == RESULT_OK)
		{
			startPaymentStatePolling();
		}
		else if (requestCode == 421 && resultCode == RESULT_OK)
		{
			if (completionView != null && completionView.isAddingCard())
			{
				registerAwardCard();
			}
			else if (paymentOptionsView != null)
			{
				paymentOptionsView.onCardAdded();
			}
		}
		else if (requestCode == GPAY_ORDER_REQUEST && resultCode == RESULT_OK)
		{
			// The card info is stored even when no token came back. A token starts the Google Pay
			// payment. Without one, the pay button that onPayClick disabled is enabled again.
			PaymentData paymentData = PaymentData.getFromIntent(data);
			String      token       = getGpayToken(paymentData);
			PaymentManager.getInstance()
			              .getOptions()
			              .setGpayCardInfo(getGpayCardInfo(paymentData));
			if (paymentData != null && !TextUtils.isEmpty(token))
			{
				PaymentManager.getInstance()
				              .getOptions()
				              .setGpayToken(token);
				startGpayPayment();
			}
			else
			{
				if (paymentOptionsView != null)
				{
					paymentOptionsView.setPayButtonState(true);
				}
			}
		}
		else if (requestCode == GPAY_ORDER_REQUEST && resultCode == RESULT_CANCELED)
		{
			// A cancelled Google Pay sheet also re-enables the pay button.
			if (paymentOptionsView != null)
			{
				paymentOptionsView.setPayButtonState(true);
			}
		}
		else if (requestCode == 47 && resultCode == RESULT_OK)
		{
			// Tips by Google Pay go on only with data and a token; otherwise nothing happens.
			PaymentData paymentData = PaymentData.getFromIntent(data);
			String      token       = getGpayToken(paymentData);
			if (paymentData != null && !TextUtils.isEmpty(token))
			{
				payTipsByGpay(token, paymentData);
			}
		}
	}
	
	// endregion
	// region PAYMENT OPTIONS LISTENER
	
	@Override
	public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType)
	{
		// CASH marks cash selected, turns QR mode off, runs onCashPayment and returns with the
		// flag still set. CASHLESS, QR, CARD and GP set the QR mode (CARD and GP leave it as is
		// and redraw the summary after 500 ms), run onCashPayment and then clear the cash flag. A
		// null or other type does nothing.
		if (paymentType == null)
		{
			return;
		}
		switch (paymentType)
		{
			case CASH:
				PaymentManager.getInstance()
				              .setCashSelected(true);
				if (paymentOptionsView != null)
				{
					paymentOptionsView.setQrMode(false);
				}
				onCashPayment();
				return;
			case CASHLESS:
				if (paymentOptionsView != null)
				{
					paymentOptionsView.setQrMode(false);
				}
				break;
			case QR:
				if (paymentOptionsView != null)
				{
					paymentOptionsView.setQrMode(true);
				}
				break;
			case CARD:
			case GP:
				new Handler().postDelayed(this::refreshPaymentSummary, 500);
				break;
			default:
				return;
		}
		onCashPayment();
		PaymentManager.getInstance()
		              .setCashSelected(false);
	}
	
	private void sendPayByQrEvent()
	{
		// Logged with completion when the options are set to QR payment.
		if (PaymentManager.getInstance()
		                  .getOptions()
		                  .isQrPayment())
		{
			Analytics.getInstance()
			         .logEvent("on_pay_by_qr", new Bundle());
		}
	}
	
	private void sendBonusEvent()
	{
		// Logged with completion when bonus above zero was used.
		PaymentOptions paymentOptions = PaymentManager.getInstance()
		                                              .getOptions();
		if (paymentOptions != null && paymentOptions.getBonusAmount() > 0)
		{
			Analytics.getInstance()
			         .logEvent("on_bonus_confirmed", new Bundle());
		}
	}
	
	private void sendOrderFinishEvent()
	{
		// The referral code comes from valid referral info first, then from the stored code, and
		// otherwise is the literal "null". The chosen source is cleared, so the code goes out with
		// one finished order only.
		PaymentOptions paymentOptions = PaymentManager.getInstance()
		                                              .getOptions();
		if (paymentOptions != null)
		{
			Bundle bundle = new Bundle();
			bundle.putDouble("cost", paymentOptions.getTotalCost());
			ReferralInfo referralInfo = AppSettings.getInstance()
			                                       .getReferralInfo();
			if (referralInfo != null && referralInfo.isValid())
			{
				bundle.putString("referral_code", referralInfo.getCode());
				AppSettings.getInstance()
				           .clearReferralInfo();
			}
			else if (!TextUtils.isEmpty(AppSettings.getInstance()
			                                       .getReferralCode()))
			{
				bundle.putString("referral_code", AppSettings.getInstance()
				                                             .getReferralCode());
				AppSettings.getInstance()
				           .clearReferralCode();
			}
			else
			{
				bundle.putString("referral_code", "null");
			}
			// The flag is sent as the text "true" or "false".
			bundle.putString("first_launch", AppSettings.getInstance()
			                                            .isFirstLaunch() ? "true" : "false");
			Analytics.getInstance()
			         .logEvent("on_order_finish", bundle);
			Analytics.getInstance()
			         .trackOrderFinished();
		}
	}
	
	/**
	 * Logged when showPaymentUi runs with tracking armed.
	 */
	private void sendConfirmOpenEvent()
	{
		Analytics.getInstance()
		         .logEvent("on_payment_options_confirm_open", new Bundle());
	}
	
	/**
	 * Logged each time the bonus panel opens.
	 */
	private void sendBonusOpenEvent()
	{
		Analytics.getInstance()
		         .logEvent("on_payment_distribution_open", new Bundle());
	}
	
	/**
	 * Registers a card built from empty strings, then opens AddCardActivity whether registration
	 * succeeds or fails. The added card comes back as request 421 in onActivityResult.
	 */
	@Override
	public void onAddCardClick()
	{
		CardForGate card = new CardForGate("", "", "", "");
		disposables.add(PaymentManager.getInstance()
		                            .registerCard(card)
		                            .subscribeOn(Schedulers.io())
		                            .observeOn(AndroidSchedulers.mainThread())
		                            .subscribe(this::openAddCard, this::onAddCardError));
	}
	
	private void openAddCard(PaymentCardItem card) throws Exception
	{
		AddCardActivity.start(this);
	}
	
	private void onAddCardError(Throwable e) throws Exception
	{
		// The error is logged, but the user still reaches the add-card screen.
		AddCardActivity.start(this);
		CrashLogger.getInstance().logException(e);
	}
	
	@Override
	public void onFundsFillingClick()
	{
		// Once funds are added, onFundsFilled reloads client data so the options show the new
		// balance.
		FundsFillingActivity.start(
			this,
			this::onFundsFilled);
	}
	
	private void onFundsFilled()
	{
		// Reloads only while the options view exists.
		if (paymentOptionsView != null)
		{
			reloadPaymentOptions();
		}
	}
	
	/**
	 * Both dialog callbacks only close the progress dialog; the payment state is left as it is.
	 */
	@Override
	public void onCardAuthCancelled()
	{
		dismissProgress();
	}
	
	@Override
	public void onDialogClosed()
	{
		dismissProgress();
	}
	
	/**
	 * Keeps the top bar in step with the bonus panel.
	 */
	@Override
	public void onBonusPanelClosed()
	{
		topBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onBonusPanelOpened()
	{
		// The top bar with its bonus title appears only while the panel is open.
		topBar.setVisibility(View.VISIBLE);
		setTitleRes(R.string.select_payment_options_bonus);
		sendBonusOpenEvent();
	}
	
	@Override
	public void onPayClick()
	{
		// Cash, cashless, bonus and mixed splits are confirmed right away. A card payment resets
		// the one-time confirmation flag and starts. Google Pay disables the pay button until the
		// sheet returns through onActivityResult. Other splits do nothing.
		PaymentOptions options = PaymentManager.getInstance()
		                                       .getOptions();
		if (options.isCashPayment() || options.isCashlessPayment() || options.isBonusPayment() || options.isMixedPayment())
		{
			showProgress();
			confirmPayment();
		}
		else
		{
			if (options.isCardPayment())
			{
				confirmationShown = false;
				startCardPayment();
			}
			else
			{
				if (options.isGpayPayment())
				{
					if (paymentOptionsView != null)
					{
						paymentOptionsView.setPayButtonState(false);
					}
					requestGpayPayment();
				}
			}
		}
	}
	
	private void startCardPayment()
	{
		// The card token is saved and the bonus marked unused before the card id is checked, so
		// both happen even when the method stops with an error.
		PaymentManager paymentManager = PaymentManager.getInstance();
		PaymentOptions options        = paymentManager.getOptions();
		String         cardId         = options.getCardId();
		saveCardToken(cardId);
		setBonusUsed(false);
		if (TextUtils.isEmpty(cardId))
		{
			showPaymentError();
			return;
		}
		showProgress();
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		String pendingPaymentId = paymentManager.getPendingPaymentId(activeOrder != null ? activeOrder.getId() : 0L);
		// A payment already pending for this order is polled by its id instead of starting a
		// second one.
		if (!TextUtils.isEmpty(pendingPaymentId))
		{
			paymentId = pendingPaymentId;
			startPaymentStatePolling();
			return;
		}
		// Example: card 400 gives 400; card 0 and cashless 250 give 250. With a hold wait, the
		// cashless amount is used even when a card share is set.
		double amount;
		if (options.getCardAmount() > 0)
		{
			amount = options.getCardAmount();
		}
		else
		{
			amount = options.getCashlessAmount();
		}
		if (options.isHoldConfirmWaiting())
		{
			amount = options.getCashlessAmount();
		}
		final double sum = amount == 0 && options.isDeferred() && options.getBonusAmount() > 0 &&
		                   (paymentManager.isTimedOut() || paymentManager.isGpayBlocked()) ? options.getCashlessAmount() : amount;
		// Creates the payment, keeps relevant results, pays with the card, then follows the
		// order's payment state. Each update goes to onPaymentResult.
		cardPaymentSubscription = paymentManager.createPayment(activeOrder, false)
		                                        .toFlowable()
		                                        .filter(PaymentResult::isRelevant)
		                                        .flatMap(result -> payWithCard(cardId, sum, result))
		                                        .flatMap(result -> observeCardPaymentState(paymentManager, activeOrder, result))
		                                        .subscribeOn(Schedulers.io())
		                                        .observeOn(AndroidSchedulers.mainThread())
		                                        .subscribe(this::onPaymentResult, this::onPaymentError);
		disposables.add(cardPaymentSubscription);
		// These flags are set on the main thread right after subscribing. Results observed on the
		// main thread are handled only after this method returns, so they see these values.
		paymentRequested = true;
		errorShown = false;
		paymentPending = true;
		paymentInProgress = true;
	}
	
	private boolean onInvoiceTouch(View v, MotionEvent event)
	{
		// The down event goes to the invoice at once and is also kept. The first move replays it
		// to the draggable container, so the drag starts from where the finger went down. Up and
		// cancel reach both targets.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				pendingTouchEvent = MotionEvent.obtain(event);
				dispatchToInvoice(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (pendingTouchEvent != null)
				{
					dispatchToDraggable(pendingTouchEvent);
					pendingTouchEvent = null;
				}
				dispatchToDraggable(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dispatchToInvoice(event);
				dispatchToDraggable(event);
				pendingTouchEvent = null;
				break;
		}
		// Every event is consumed, so the container behind gets no touch.
		return true;
	}
	
	private boolean onInvoiceBackgroundTouch(View v, MotionEvent event)
	{
		// A touch on the dimmed background only drags the invoice.
		dispatchToDraggable(event);
		return true;
	}
	
	private boolean onDraggableTouch(View v, MotionEvent event)
	{
		// fromTop false: the params start at the top margin and end at the screen height, the
		// closing direction.
		dragController.onTouch(createDragParams(event, false), this);
		return true;
	}
	
	private void dispatchToInvoice(@Nullable MotionEvent event)
	{
		// Only the first child of the invoice container gets the event.
		if (event != null && invoiceContainer.getChildCount() > 0)
		{
			View rootChild = invoiceContainer.getChildAt(0);
			if (rootChild != null)
			{
				rootChild.dispatchTouchEvent(event);
			}
		}
	}
	
	/**
	 * Null events, such as a missing saved down, are skipped.
	 */
	private void dispatchToDraggable(@Nullable MotionEvent event)
	{
		if (event != null)
		{
			draggableContainer.dispatchTouchEvent(event);
		}
	}
	
	@Override
	public void onRateNow()
	{
		// Rate now and never both mark the request handled; later only logs, so the dialog can
		// appear again another time.
		BalanceManager.getInstance()
		              .markRateHandled();
		openMarket();
		Analytics.getInstance()
		         .trackRateDialogAction("rate_now");
	}
	
	@Override
	public void onRateNever()
	{
		BalanceManager.getInstance()
		              .markRateHandled();
		Analytics.getInstance()
		         .trackRateDialogAction("do_not_ask");
	}
	
	@Override
	public void onRateLater()
	{
		Analytics.getInstance()
		         .trackRateDialogAction("not_now");
	}
	
	/**
	 * Both keep the keyboard hidden by default and differ only in resize versus pan.
	 */
	@Override
	public void useAdjustResize()
	{
		Window window = getWindow();
		if (window != null)
		{
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
			                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}
	
	@Override
	public void useAdjustPan()
	{
		Window window = getWindow();
		if (window != null)
		{
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
			                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}
	
	@Override
	protected void onPause()
	{
		// Unregisters the callback that onResume registered, before the superclass pauses.
		unregisterNetworkCallback();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		// Also disposes the two subscriptions kept outside the composite, and the pending 750 ms
		// tracking runnable.
		disposeAll();
		cancelDelayedRunnable();
		if (orderStateSubscription != null)
		{
			orderStateSubscription.dispose();
			orderStateSubscription = null;
		}
		if (orderDismissSubscription != null)
		{
			orderDismissSubscription.dispose();
			orderDismissSubscription = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onDistributionConfirmed(double cash, double cashless, double bonuses, double gpayCash)
	{
		// Progress stays up until onDistributionDone or onDistributionError.
		showProgress();
		requestDistribution(cash, cashless, bonuses, gpayCash, this::onDistributionDone);
	}
	
	@Override
	public void onTipsByGpay()
	{
		// Needs a positive award amount and a request builder. The Google Pay result comes back as
		// request 47 and goes to payTipsByGpay.
		double sum = 0;
		if (completionView != null)
		{
			sum = completionView.getAwardAmount();
		}
		
		if (sum > 0)
		{
			GpayRequestBuilder paymentDataRequestBuilder = PaymentManager.getInstance()
			                                                             .getGpayRequestBuilder();
			PaymentsClient paymentsClient = PaymentManager.getInstance()
			                                              .getPaymentsClient();
			if (paymentDataRequestBuilder != null)
			{
				JsonElement jsonRequest = paymentDataRequestBuilder.buildRequest(sum);
				// A builder that returns no request ends the flow silently.
				if (jsonRequest == null)
				{
					return;
				}
				AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(jsonRequest.toString())), this, 47);
			}
		}
	}
	
	public void payTipsByGpay(String token, PaymentData paymentData)
	{
		// Each check (token, data, positive amount) ends with the same snackbar. Only then is the
		// action button locked and progress shown until onCashlessTransaction or onTipsError.
		if (TextUtils.isEmpty(token))
		{
			showSnackbar(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
			return;
		}
		if (paymentData == null)
		{
			showSnackbar(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
			return;
		}
		double awardAmount = 0;
		if (completionView != null)
		{
			awardAmount = completionView.getAwardAmount();
		}
		if (awardAmount <= 0)
		{
			showSnackbar(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
			return;
		}
		if (completionView != null)
		{
			completionView.setActionButtonEnabled(false);
			completionView.setActionButtonInProgress(true);
			completionView.setProgressVisible(true);
		}
		disposables.add(PaymentManager.getInstance()
		                            .payTipsByGpay(getGpayCardInfo(paymentData), token, awardAmount)
		                            .subscribeOn(Schedulers.io())
		                            .observeOn(AndroidSchedulers.mainThread())
		                            .subscribe(this::onCashlessTransaction, this::onTipsError));
	}
	
	/**
	 * Handles the first tips response from Google Pay. Success unlocks the button, shows success
	 * and saves the amount. FAILED or CANCELLED restores the button and shows the error dialog.
	 */
	private void onCashlessTransaction(CashlessTransaction cashlessTransaction)
	{
		if (cashlessTransaction != null)
		{
			BaseTransaction.Status status = cashlessTransaction.getStatus();
			if (status == BaseTransaction.Status.SUCCESS)
			{
				if (completionView != null)
				{
					completionView.setActionButtonEnabled(true);
					completionView.setActionButtonInProgress(false);
					completionView.setProgressVisible(false);
					completionView.showTipsSuccess();
					completionView.setAwardLinkClickable(false);
				}
				saveAwardAmount();
			}
			else
			{
				if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED)
				{
					// A waiting status without both confirmation fields does nothing. Any other
					// non-final status is polled by payment id, and so are the tips the bank's page
					// confirms, as for tips by card.
					if (status == BaseTransaction.Status.WAITING_CONFIRM)
					{
						if (!TextUtils.isEmpty(cashlessTransaction.getConfirmation()) &&
						    !TextUtils.isEmpty(cashlessTransaction.getConfirmationPath()))
						{
							PaymentManager.getInstance()
							              .setOrderTag(
								              cashlessTransaction.getConfirmationPath());
							PaymentAuthActivity.startForTips(this);
							subscribeTips(cashlessTransaction.getPaymentId());
						}
					}
					else
					{
						subscribeTips(cashlessTransaction.getPaymentId());
					}
					return;
				}
				if (completionView != null)
				{
					completionView.setActionButtonEnabled(true);
					completionView.setActionButtonInProgress(false);
					completionView.setProgressVisible(false);
					completionView.setAwardLinkClickable(true);
				}
				showTipsError();
			}
		}
	}
	
	private void handleTipsTransaction(TipsTransaction tipsTransaction)
	{
		// Handles the first response to tips by card. Success closes code 351 with no polling.
		// FAILED or CANCELLED restores the main mode and returns before saving, without the error
		// dialog. Other statuses are polled; only WAITING_CONFIRM with both fields opens the bank
		// page, once.
		if (tipsTransaction != null)
		{
			BaseTransaction.Status status = tipsTransaction.getStatus();
			if (status == BaseTransaction.Status.SUCCESS)
			{
				finishActivity(351);
				if (completionView != null)
				{
					completionView.setActionButtonEnabled(true);
					completionView.setActionButtonInProgress(false);
					completionView.setProgressVisible(false);
					completionView.showTipsSuccess();
					completionView.setAwardLinkClickable(false);
				}
			}
			else
			{
				if (status == BaseTransaction.Status.FAILED ||
				    status == BaseTransaction.Status.CANCELLED)
				{
					finishActivity(351);
					if (completionView != null)
					{
						completionView.setActionButtonEnabled(true);
						completionView.setActionButtonInProgress(false);
						completionView.setProgressVisible(false);
						completionView.showMainMode();
						completionView.setAwardLinkClickable(true);
					}
					return;
				}
				if (status != BaseTransaction.Status.WAITING_CONFIRM)
				{
					subscribeTips(tipsTransaction.getPaymentId());
					return;
				}
				if (!TextUtils.isEmpty(tipsTransaction.getConfirmation()) && !TextUtils.isEmpty(tipsTransaction.getConfirmationPath()) &&
				    !confirmationShown)
				{
					confirmationShown = true;
					PaymentManager.getInstance()
					              .setOrderTag(tipsTransaction.getConfirmationPath());
					PaymentAuthActivity.startForTips(this);
				}
				subscribeTips(tipsTransaction.getPaymentId());
			}
			// Reached for success and for pending statuses, so the award amount is saved before
			// the final outcome is known.
			saveAwardAmount();
		}
	}
	
	private void onTipsError(Throwable e)
	{
		// Every tips stream error logs, unlocks the completion button and shows the error dialog.
		CrashLogger.getInstance().logException(e);
		if (completionView != null)
		{
			completionView.setActionButtonEnabled(true);
			completionView.setActionButtonInProgress(false);
			completionView.setProgressVisible(false);
			completionView.setAwardLinkClickable(true);
		}
		showTipsError();
	}
	
	private void showTipsError()
	{
		// Retry reopens the award panel; close folds the panel away. Neither starts a payment by
		// itself.
		TipsErrorDialog tipsErrorDialog = new TipsErrorDialog();
		tipsErrorDialog.setListener(new TipsErrorDialog.Listener()
		{
			@Override
			public void onRetry()
			{
				if (completionView != null)
				{
					completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
					completionView.openPanel(completionView);
				}
			}
			
			@Override
			public void onClose()
			{
				if (completionView != null)
				{
					completionView.closePanel();
				}
			}
		});
		tipsErrorDialog.setCancelable(false);
		tipsErrorDialog.show(getSupportFragmentManager(), "TIPS_ERROR_DIALOG_TAG");
	}
	
	private void onAwardCardsLoaded(List<PaymentCard> paymentCards)
	{
		// The loaded list is not used; refreshCards reads the cards from elsewhere.
		if (completionView != null)
		{
			completionView.stopCardsLoading();
			completionView.refreshCards();
		}
	}
	
	private void registerAwardCard()
	{
		// A failed registration is replaced by the empty card, so the card list still loads. Only
		// a failure to load the cards reaches onCardRegistrationError.
		if (completionView != null)
		{
			completionView.showCardsLoading();
			completionView.setListElementsClickable(false);
		}
		CardForGate card = new CardForGate("", "", "", "");
		cardRegistrationSubscription = PaymentManager.getInstance()
		                                             .registerCard(card)
		                                             .onErrorReturn(e -> fallbackToCard(card, e))
		                                             .flatMapObservable(FinishOrderActivity::loadCards)
		                                             .subscribeOn(Schedulers.io())
		                                             .observeOn(AndroidSchedulers.mainThread())
		                                             .subscribe(this::onAwardCardsLoaded, this::onCardRegistrationError);
		disposables.add(cardRegistrationSubscription);
	}
	
	private void onCardRegistrationError(Throwable e)
	{
		// The stream is dropped, the list is made clickable again, the spinners stop, and the
		// error is logged and shown.
		if (cardRegistrationSubscription != null)
		{
			cardRegistrationSubscription.dispose();
			cardRegistrationSubscription = null;
		}
		if (completionView != null)
		{
			completionView.setListElementsClickable(true);
			completionView.setProgressVisible(false);
			completionView.stopCardsLoading();
		}
		CrashLogger.getInstance().logException(e);
		showSnackbar(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
	}
	
	/**
	 * Lets registerAwardCard go on to the card list after a failed registration.
	 */
	private static PaymentCardItem fallbackToCard(CardForGate card, Throwable e) throws Exception
	{
		return card;
	}
	
	private static ObservableSource<List<PaymentCard>> loadCards(PaymentCardItem card) throws Exception
	{
		return PaymentManager.getInstance()
		                     .loadCards();
	}
	
	private void saveAwardAmount()
	{
		// Saved only when an active order exists and the completion view holds an award above
		// zero.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		double awardAmount = 0d;
		if (completionView != null)
		{
			awardAmount = completionView.getAwardAmount();
		}
		if (activeOrder != null && awardAmount > 0)
		{
			OrderManager.getInstance()
			            .saveAwardAmount(activeOrder.getId(), awardAmount);
		}
	}
	
	@Override
	public void onOrderDetailsClick()
	{
		// The history filter is cleared and the history loaded. onHistoryLoaded opens the matching
		// entry.
		if (OrderManager.getInstance()
		                .getActiveOrder() != null)
		{
			OrderHistoryRepository.getInstance()
			                      .setFilter(null);
			disposables.add(OrderHistoryRepository.getInstance()
			                                    .loadHistory()
			                                    .subscribeOn(Schedulers.io())
			                                    .observeOn(AndroidSchedulers.mainThread())
			                                    .subscribe(this::onHistoryLoaded, this::onHistoryError));
		}
	}
	
	private void onHistoryLoaded(List<OrdersHistoryItem> items)
	{
		// Searches the loaded history for the active order's id. On a match, it hands the item to
		// the completion view and the repository and opens history. An empty list, no active order
		// or no match does nothing.
		if (items != null && !items.isEmpty())
		{
			ActiveOrder activeOrder = OrderManager.getInstance()
			                                      .getActiveOrder();
			if (activeOrder == null)
			{
				return;
			}
			long orderId = activeOrder.getId();
			OrdersHistoryItem foundItem = null;
			for (OrdersHistoryItem item : items)
			{
				if (item != null && item.getOrderId() == orderId)
				{
					completionView.setCurrentHistoryItem(item);
					foundItem = item;
					break;
				}
			}
			if (foundItem != null)
			{
				OrderHistoryRepository.getInstance()
				                      .setSelectedItem(foundItem);
				OrdersHistoryActivity.start(this, true, null);
			}
		}
	}
	
	private void onHistoryError(Throwable e)
	{
		CrashLogger.getInstance().logException(e);
	}
	
	private static void logError(Throwable e) throws Exception
	{
		CrashLogger.getInstance().logException(e);
	}
	
	private void scheduleDelayed()
	{
		// Re-arms options tracking after 750 ms. A new handler is made on each call.
		delayedRunnable = this::onDelayedFinished;
		delayHandler = new Handler();
		delayHandler.postDelayed(delayedRunnable, 750);
	}
	
	private void cancelDelayedRunnable()
	{
		// Does nothing unless both parts exist, so repeated calls do no harm.
		if (delayHandler != null && delayedRunnable != null)
		{
			delayHandler.removeCallbacks(delayedRunnable);
			delayHandler = null;
			delayedRunnable = null;
		}
	}
	
	private void onDelayedFinished()
	{
		shouldTrackOptionsShown = true;
	}
	
	private void decideOptionsTracking()
	{
		// Decided once in onCreate. No order or options means no tracking. A deferred balance
		// payment is tracked only when nothing waits for payment or selection. Cash, cashless,
		// bonus or any waiting state means no tracking. Every other case is tracked.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder == null)
		{
			shouldTrackOptionsShown = false;
			return;
		}
		PaymentManager paymentManager = PaymentManager.getInstance();
		if (paymentManager == null)
		{
			shouldTrackOptionsShown = false;
			return;
		}
		PaymentOptions options = PaymentManager.getInstance()
		                                       .getOptions();
		if (options == null)
		{
			shouldTrackOptionsShown = false;
			return;
		}
		if (options.isDeferred() && paymentManager.isBalancePayment())
		{
			shouldTrackOptionsShown = !paymentManager.isWaitingForPayment() && !paymentManager.isWaitingForSelection();
			return;
		}
		if (options.isCashPayment() || options.isCashlessPayment() || options.isBonusPayment() ||
		    paymentManager.isWaitingForPayment() || paymentManager.isWaitingForSelection())
		{
			shouldTrackOptionsShown = false;
			return;
		}
		shouldTrackOptionsShown = true;
	}
	
	@Override
	public void onMediaClick(String fileId, boolean disableSharing)
	{
		// The file id list is copied, or an empty list is used, so the callback keeps its own
		// list. The history callback is passed only when sharing is disabled.
		ArrayList<String> fileIds = MediaStorage.getInstance()
		                                        .getFileIds();
		if (fileIds != null)
		{
			fileIds = new ArrayList<>(fileIds);
		}
		else
		{
			fileIds = new ArrayList<>();
		}
		MediaViewerActivity.start(
			this, disableSharing ? createHistoryCallback(fileIds) : null,
			fileId);
	}
	
	private OrdersHistoryActivity.Callback createHistoryCallback(@NonNull final List<String> fileIds)
	{
		// When the viewer calls back, the completion view gets the copied ids.
		return () -> updateCompletionList(fileIds);
	}
	
	private void startGpayPayment()
	{
		// The amount is the card share, else the cashless share, else the total minus bonus.
		// Example: card 0, cashless 0, total 500, bonus 120 gives 380. Bonus is marked used here,
		// unlike the card path.
		ActiveOrder    activeOrder    = OrderManager.getInstance().getActiveOrder();
		PaymentManager paymentManager = PaymentManager.getInstance();
		PaymentOptions paymentOptions = paymentManager.getOptions();
		setBonusUsed(true);
		double paymentSum = paymentOptions.getCardAmount() > 0 ?
		                    paymentOptions.getCardAmount() :
		                    paymentOptions.getCashlessAmount() > 0 ?
		                    paymentOptions.getCashlessAmount() :
		                    paymentOptions.getTotalCost() - paymentOptions.getBonusAmount();
		showProgress();
		// Creates the payment, keeps relevant results, requests a Google Pay transaction, pays
		// with its card, then follows the payment state. Errors go to onGpayError.
		gpayPaymentSubscription = paymentManager.createPayment(activeOrder, false)
		                                        .toFlowable()
		                                        .filter(PaymentResult::isRelevant)
		                                        .flatMap(result -> gpayFlow(paymentManager,
		                                                              result))
		                                        .flatMap(transaction -> createGpayPaymentSource(paymentSum,
		                                                                                  transaction))
		                                        .flatMap(result -> createPaymentFlow(paymentManager,
		                                                                       activeOrder,
		                                                                       result))
		                                        .subscribeOn(Schedulers.io())
		                                        .observeOn(AndroidSchedulers.mainThread())
		                                        .subscribe(this::onPaymentResult, this::onGpayError);
		disposables.add(gpayPaymentSubscription);
		errorShown = false;
		paymentPending = true;
		paymentRequested = true;
		paymentInProgress = true;
	}
	
	private void onGpayError(Throwable e) throws Exception
	{
		// Offline errors are ignored here too; online, the ids of the attempt are cleared before
		// the shared error handling.
		if (isOnline())
		{
			clearGpayIds();
			clearPaymentIds();
			onPaymentError(e);
		}
	}
	
	private void startPaymentStatePolling()
	{
		// Polls by the paymentId field. The stream is only in the composite, so only disposeAll
		// stops it.
		disposables.add(PaymentManager.getInstance()
		                            .observePayment(paymentId)
		                            .subscribeOn(Schedulers.io())
		                            .observeOn(AndroidSchedulers.mainThread())
		                            .subscribe(this::onPaymentResult, this::onPaymentError));
	}
	
	private void subscribeTips(@Nullable String paymentId)
	{
		// An empty id starts no polling. Each call replaces the tipsSubscription reference.
		if (TextUtils.isEmpty(paymentId))
		{
			return;
		}
		tipsSubscription = PaymentManager.getInstance()
		                                 .observeTipsTransaction(paymentId)
		                                 .subscribeOn(Schedulers.io())
		                                 .observeOn(AndroidSchedulers.mainThread())
		                                 .subscribe(this::onTipsTransaction, this::onTipsError);
		disposables.add(tipsSubscription);
	}
	
	@Override
	public void onTipsByCard(double sum, String cardId)
	{
		PaymentManager paymentManager = PaymentManager.getInstance();
		// An empty card or a sum of zero or less ends with a snackbar before any request. The
		// confirmation flag is reset for this tips attempt, and the first response goes to
		// handleTipsTransaction.
		if (TextUtils.isEmpty(cardId))
		{
			showSnackbar(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
			return;
		}
		if (sum <= 0)
		{
			showSnackbar(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
			return;
		}
		if (completionView != null)
		{
			completionView.setActionButtonEnabled(false);
			completionView.setActionButtonInProgress(true);
			completionView.setProgressVisible(true);
		}
		confirmationShown = false;
		disposables.add(resolveConfig()
			              .flatMap(config -> requestTipsByCard(paymentManager,
			                                              cardId,
			                                              sum,
			                                              config))
			              .subscribeOn(Schedulers.io())
			              .observeOn(AndroidSchedulers.mainThread())
			              .subscribe(this::handleTipsTransaction, this::onTipsError));
	}
	
	private Single<PaymentConfig> resolveConfig()
	{
		// The config is loaded only when it is required and not yet held; otherwise an empty
		// config lets the chain go on.
		PaymentManager paymentManager = PaymentManager.getInstance();
		if (paymentManager.isConfigRequired() && paymentManager.getPaymentConfig() == null)
		{
			return paymentManager.loadPaymentConfig(PaymentManager.getInstance()
			                                                      .getDeviceInfo(this));
		}
		return Single.just(PaymentConfig.empty());
	}
	
	private static SingleSource<TipsTransaction> requestTipsByCard(
		@NonNull final PaymentManager paymentManager,
		final String cardId,
		final double sum,
		final PaymentConfig paymentConfig) throws
		Exception
	{
		// Receives the config from resolveConfig but calls payTipsByCard with only the card and
		// the sum.
		return paymentManager.payTipsByCard(cardId, sum);
	}
	
	@Override
	public void onAuthAmountEntered(final String amount)
	{
		// Forwards the dialog input as the second argument of the payment check.
		requestPaymentCheck(amount);
	}
	
	@Override
	public void showMessage(final int textResId)
	{
		// Lets the listener views show messages in this screen's snackbar.
		showSnackbar(rootView, textResId, false);
	}
	
	@Override
	public void onNegativeFeedback(Callbacks.Action action)
	{
		// The feedback action runs only through the comment dialog's callback; a null action is
		// skipped.
		new NegativeFeedbackCommentDialog(() -> runCallback(action))
			.showSafely(getSupportFragmentManager(), "NEGATIVE_FEEDBACK_COMMENT_DIALOG_TAG");
	}
	
	private static void runCallback(Callbacks.Action action)
	{
		if (action != null)
		{
			action.perform();
		}
	}
	
	@Override
	public void onInvoiceCloseRequested()
	{
		// Ignored when the invoice container is not visible.
		if (invoiceContainer.getVisibility() == View.VISIBLE)
		{
			hideInvoice();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Priority: any back press during an invoice animation is ignored; then the invoice, the
		// bonus panel and the award mode are closed in that order. Only when none is open does the
		// pending callback get cleared and the default back run.
		if (invoiceAnimating)
		{
			return;
		}
		if (invoiceVisible)
		{
			hideInvoice();
			return;
		}
		if (paymentOptionsView != null && paymentOptionsView.isBonusPanelShown())
		{
			paymentOptionsView.hideBonusPanel();
			if (topBar != null)
			{
				topBar.setVisibility(View.GONE);
			}
			return;
		}
		if (completionView != null && completionView.isAwardModeShown())
		{
			completionView.showMainMode();
			return;
		}
		pendingCallback = null;
		super.onBackPressed();
	}
	
	private void showInvoiceAnimated()
	{
		// Like hideInvoiceAnimated, this only runs the end callback: here it sets the layers fully
		// visible.
		createInvoiceCallback(true)
			.onEnd();
	}
	
	private AnimationUtils.Callback createInvoiceCallback(final boolean shouldSetVisible)
	{
		// The callback sets the final visible or hidden state once a drag or animation ends.
		return () -> setInvoiceVisible(shouldSetVisible);
	}
	
	@Override
	public void onInvoiceRequested()
	{
		// All four layers are made visible at alpha 0 so the drag can fade them in. The invoice is
		// added to its container before the drag starts.
		invoiceAnimating = true;
		invoiceContainer.setAlpha(0);
		invoiceContainer.setVisibility(View.VISIBLE);
		invoiceBackground.setAlpha(0);
		invoiceBackground.setVisibility(View.VISIBLE);
		draggableContainer.setAlpha(0);
		draggableContainer.setVisibility(View.VISIBLE);
		invoiceView.setAlpha(0);
		invoiceView.setVisibility(View.VISIBLE);
		addToContainer(R.id.invoice_amnt_container, invoiceView);
		dragController.show(createDragParams(null, true));
	}
	
	public void hideInvoice()
	{
		// The layers stay up until the drag ends and its callback calls setInvoiceVisible(false).
		invoiceAnimating = true;
		dragController.hide(createDragParams(null, false));
	}
	
	private void setInvoiceVisible(boolean visible)
	{
		// Ends every show or hide. Hiding resets and detaches the invoice, so the next request
		// adds it again. In both cases the animating flag is cleared and interception is turned
		// back on.
		if (visible)
		{
			invoiceBackground.setAlpha(1);
			invoiceContainer.setAlpha(1);
			invoiceView.setAlpha(1);
			draggableContainer.setAlpha(1);
			invoiceVisible = true;
		}
		else
		{
			invoiceView.reset();
			clearContainer(invoiceContainer);
			invoiceBackground.setVisibility(View.GONE);
			invoiceContainer.setVisibility(View.GONE);
			draggableContainer.setVisibility(View.GONE);
			invoiceBackground.setAlpha(0);
			invoiceContainer.setAlpha(0);
			invoiceView.setAlpha(0);
			invoiceVisible = false;
		}
		invoiceAnimating = false;
		invoiceContainer.setInterceptable(true);
	}
	
	@Override
	public void onDragOpen()
	{
		// Mirrors onDragClose: each layer below full alpha fades in over 150 ms, and the end
		// callback runs 150 ms later.
		if (invoiceBackground.getAlpha() < 1)
		{
			invoiceBackground.animate()
			                 .alpha(1)
			                 .setDuration(150)
			                 .start();
		}
		if (invoiceContainer.getAlpha() < 1)
		{
			invoiceContainer.animate()
			                .alpha(1)
			                .setDuration(150)
			                .start();
		}
		if (invoiceView.getAlpha() < 1)
		{
			invoiceView.animate()
			           .alpha(1)
			           .setDuration(150)
			           .start();
		}
		if (draggableContainer.getAlpha() < 1)
		{
			draggableContainer.animate()
			                  .alpha(1)
			                  .setDuration(150)
			                  .start();
		}
		new Handler().postDelayed(this::showInvoiceAnimated, 150);
	}
	
	@Override
	public void onDragReset()
	{
		// A drag that returns to its start only resets the invoice content.
		invoiceView.reset();
	}
	
	private DragController.Params createDragParams(
		@Nullable MotionEvent touchEvent,
		boolean fromTop)
	{
		// Example with a 64 px margin and a 1920 px screen: fromTop true moves from 1920 to 64
		// (open), false from 64 to 1920 (close). The same flag selects the visible or hidden end
		// callback.
		int offset = (int) getResources()
			.getDimension(R.dimen.invoice_request_top_margin);
		return new DragController.Params(
			invoiceBackground,
			invoiceContainer,
			invoiceView,
			draggableContainer,
			fromTop ? ScreenUtils.getScreenHeight() : offset,
			fromTop ? offset : ScreenUtils.getScreenHeight(),
			touchEvent,
			createInvoiceCallback(fromTop)
		);
	}
	
	// region ORDER DATA
	
	private void clearPaymentIds()
	{
		// Without an active order nothing is cleared; the stored id is keyed by the order id as
		// text.
		PaymentManager paymentManager = PaymentManager.getInstance();
		ActiveOrder    activeOrder    = OrderManager.getInstance()
		                                            .getActiveOrder();
		if (activeOrder != null)
		{
			paymentManager.getOptions()
			              .setPaymentId(null);
			paymentManager.clearPaymentId(String.valueOf(activeOrder.getId()));
		}
	}
	
	private void clearGpayIds()
	{
		// Same as clearPaymentIds, for the Google Pay payment id.
		PaymentManager paymentManager = PaymentManager.getInstance();
		ActiveOrder    activeOrder    = OrderManager.getInstance()
		                                            .getActiveOrder();
		if (activeOrder != null)
		{
			paymentManager.getOptions()
			              .setGpayPaymentId(null);
			paymentManager.clearGpayPaymentId(String.valueOf(activeOrder.getId()));
		}
	}
	
	private void clearOrderIdData()
	{
		// Only orders with an id above zero have stored data to clear.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null && activeOrder.getId() > 0)
		{
			PaymentManager.getInstance()
			              .clearOrderData(String.valueOf(activeOrder.getId()));
			OrderManager.getInstance()
			            .clearOrderCache(String.valueOf(activeOrder.getId()));
		}
	}
	
	private void resetOrderServices()
	{
		// Used by the cleanup before leaving; showCompletion uses the finished-state variant
		// below.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null && activeOrder.getId() > 0)
		{
			OrderManager.getInstance().resetDriverInfo();
			OrderManager.getInstance().resetRoute();
			OrderManager.getInstance().resetOrderState();
			OrderManager.getInstance().resetChat();
			OrderManager.getInstance().resetAddresses();
		}
	}
	
	private void resetOrderServicesWithStateUpdate()
	{
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null && activeOrder.getId() > 0)
		{
			OrderManager.getInstance().resetDriverInfo();
			OrderManager.getInstance().resetRoute();
			OrderManager.getInstance().resetFinishedOrderState();
			OrderManager.getInstance().resetChat();
			OrderManager.getInstance().resetAddresses();
		}
	}
	
	private void clearOrderPayments()
	{
		// Called from closeOrder while the active order still exists.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null)
		{
			PaymentManager.getInstance()
			              .clearOrderPayments(activeOrder.getId());
			PaymentManager.getInstance()
			              .clearOrderCards(activeOrder.getId());
		}
	}
	
	private void removeOrderData()
	{
		// Needs the active order, so cleanup calls it before PaymentManager.clear and closeOrder
		// calls it before resetActiveOrder.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null)
		{
			PaymentManager.getInstance()
			              .removeOrder(activeOrder.getId());
			OrderManager.getInstance()
			            .removeOrder(activeOrder.getId());
		}
	}
	
	private void clearPaymentState()
	{
		// Without an active order, the reset uses id 0.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		PaymentManager.getInstance()
		              .resetPaymentState(activeOrder != null ? activeOrder.getId() : 0L);
		PaymentManager.getInstance()
		              .updatePaymentState(activeOrder);
	}
	
	private void saveCardToken(String cardToken)
	{
		// Empty tokens are not saved.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (!TextUtils.isEmpty(cardToken) && activeOrder != null)
		{
			PaymentManager.getInstance()
			              .saveCardToken(activeOrder.getId(), cardToken);
		}
	}
	
	private String getCardToken()
	{
		// Null when there is no active order or no session user id.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		String userId = SessionHolder.getInstance()
		                       .getUserId();
		if (activeOrder != null && userId != null && !userId.isEmpty())
		{
			return PaymentManager.getInstance()
			                     .getCardToken(String.valueOf(activeOrder.getId()), userId);
		}
		return null;
	}
	
	private void setBonusUsed(boolean used)
	{
		// Does nothing without an active order.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null)
		{
			PaymentManager.getInstance()
			              .setBonusUsed(activeOrder.getId(), used);
		}
	}
	
	private void saveFinishTime()
	{
		// Keeps a finish time the order already has. Otherwise it saves the current time in the
		// saved time format, or in TimeFormat.DEFAULT when none is saved.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null)
		{
			String finishTime = activeOrder.getFinishTime();
			if (finishTime == null || finishTime.isEmpty())
			{
				TimeFormat savedFormat = OrderManager.getInstance()
				                                     .getTimeFormat();
				TimeFormat timeFormat  = savedFormat == null ? TimeFormat.DEFAULT : savedFormat;
				OrderManager.getInstance()
				            .setFinishTime(DateFormatter.format(new Date(), timeFormat));
			}
		}
	}
	
	private void registerEventsTracking()
	{
		// Reports the order as opened, using its id as text.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		if (activeOrder != null)
		{
			OrderManager.getInstance()
			            .trackOrderOpened(String.valueOf(activeOrder.getId()));
		}
	}
	
	// endregion
	// region ORDER STATE CHECKS
	
	private boolean isSimpleCashPayment()
	{
		// True for a split with no balance, card part, QR, external part or deferral whose four
		// parts add up exactly to the total. Example: bonus 100 plus cash 400 with total 500 gives
		// true.
		PaymentOptions options = PaymentManager.getInstance()
		                                       .getOptions();
		return options != null && !PaymentManager.getInstance()
		                                         .isBalancePayment() && !options.hasCardPart() && !options.isQrPayment() &&
		       !options.hasExternalPart() && !options.isDeferred() &&
		       options.getBonusAmount() + options.getCashlessAmount() + options.getCashAmount() + options.getCardAmount() ==
		       options.getTotalCost();
	}
	
	private boolean isOnlyTipsPayment()
	{
		// Going by the checks: true when the whole total sits in the cashless share (for example
		// cashless 500, total 500), every other share is 0, there is no card part or deferral, and
		// tips payment is disabled.
		PaymentOptions options = PaymentManager.getInstance()
		                                       .getOptions();
		return options != null && !options.hasCardPart() && !options.isDeferred() && options.getCashAmount() == 0 &&
		       options.getCardAmount() == 0 && options.getBonusAmount() == 0 && options.getCashlessAmount() > 0 &&
		       options.getCashlessAmount() == options.getTotalCost() && !PaymentManager.getInstance()
		                                                                               .isTipsPaymentEnabled();
	}
	
	private boolean isOrderFinished()
	{
		// A missing active order counts as finished, so the unfinished-order shortcuts used
		// throughout need an existing order.
		ActiveOrder activeOrder = OrderManager.getInstance()
		                                      .getActiveOrder();
		return activeOrder == null || activeOrder.isFinished();
	}
	
	private boolean isOrderStateComplete()
	{
		// The state "finished" is complete. So is a QR split with a card share above zero in state
		// "pay_type_defined" or "calc_completed". Any other state, or no order or options, is not
		// complete.
		ActiveOrder    activeOrder = OrderManager.getInstance()
		                                         .getActiveOrder();
		PaymentOptions options     = PaymentManager.getInstance()
		                                           .getOptions();
		boolean        complete    = false;
		if (activeOrder != null && options != null)
		{
			String state = activeOrder.getState();
			if (state != null)
			{
				if (state.equals("finished"))
				{
					return true;
				}
				if (options.getCardAmount() > 0 && options.isQrPayment() &&
				    (state.equals("pay_type_defined") || state.equals("calc_completed")))
				{
					complete = true;
				}
			}
		}
		return complete;
	}
	
	// endregion
	
	@Override
	public void closeOrder()
	{
		// The steps that read the active order (payment clearing, id data, applyTips and
		// removeOrderData) run before resetActiveOrder. Pending crew type changes are applied
		// before the return to the main screen.
		OrderManager.getInstance()
		            .resetOrderCounters();
		PaymentManager.getInstance()
		              .clearSelection();
		PaymentManager.getInstance()
		              .clearCards();
		Analytics.getInstance()
		         .trackCompletionClosed();
		hidePaymentWait();
		clearOrderPayments();
		disposeAll();
		clearOrderIdData();
		applyTips();
		removeOrderData();
		OrderManager.getInstance()
		            .resetActiveOrder();
		Tracker
			.getInstance()
			.stop();
		PaymentManager.getInstance()
		              .setTrackingEnabled(true);
		if (CrewTypeManager.getInstance()
		                   .hasPendingChanges())
		{
			CrewTypeManager.getInstance()
			               .setHasPendingChanges(false);
			CrewTypeManager.getInstance()
			               .applyPendingChanges();
		}
		MainActivity.start(this);
		finish();
	}
	
	private void navigateToMain()
	{
		// Same crew type handling as closeOrder, but with no order cleanup; the callers have
		// already cleared payment state.
		if (CrewTypeManager.getInstance()
		                   .hasPendingChanges())
		{
			CrewTypeManager.getInstance()
			               .setHasPendingChanges(false);
			CrewTypeManager.getInstance()
			               .applyPendingChanges();
		}
		MainActivity.start(this);
		finish();
	}
	
	public static void start(Context context)
	{
		// Opens the screen without starting the completion flow; the first order update decides
		// the screen and starts the payment.
		Intent intent = new Intent(context, FinishOrderActivity.class);
		intent.putExtra("readyToProcessState", false);
		context.startActivity(intent);
	}
	
	public static void startReady(Context context)
	{
		// Opens the screen ready, so onCreate decides the screen and starts the payment at once.
		Intent intent = new Intent(context, FinishOrderActivity.class);
		intent.putExtra("readyToProcessState", true);
		context.startActivity(intent);
	}
	
	/**
	 * Lets requestDistribution run a no-argument method such as onDistributionDone when the
	 * distribution call completes.
	 */
	private interface ActionCallback
	{
		void run();
	}
}
