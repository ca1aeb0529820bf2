/*
 * Shows the client's bonus balance and lets the user spend part or all of it on an order, using an
 * on/off switch and a choice between a maximum-usage item and a typed custom amount. The display
 * mode decides two things: which client is used (the current client before an order exists,
 * otherwise the active order's client) and where the chosen amount is stored (PaymentManager's
 * bonus amount, PaymentManager's max payable, or an injected PaymentOptionsSnapshot).
 * setDisplayMode, setPaymentOptions and setListener need to run before refresh, which rebuilds all
 * state only while the view is visible. A single TextWatcher clamps typed input to the computed
 * maximum and is detached around every programmatic text change so its own writes don't re-enter
 * it. Snapping to the client's bonus step happens on the done key, in applyBonusOnFocusLost and on
 * detach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsManager;

import clients.ClientInfoHolder;

import payment.PaymentManager;

import crewtypes.CrewTypeManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import helpers.FormatUtils;
import helpers.SpanUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsSnapshot;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.view.CustomRadioButtonItemView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import io.reactivex.rxjava3.disposables.Disposable;

import orders.OrderManager;

import models.ActiveOrder;

public class MenuBonusView extends BaseView {

    /**
     * Matches text made only of two or more zeros, such as "00" or "000"; onTextChanged collapses
     * such input to a single "0".
     */
    private static final Pattern zerosPattern = Pattern.compile("^0{2,}$");
    /**
     * Used with matches(), so the whole text must end in a second dot that comes after an earlier
     * one; for "12.5." group 1 is "12.5", which drops the extra separator just typed.
     */
    private static final Pattern multipleDotPattern = Pattern.compile("^(.+?\\..+)\\.");
    /**
     * Read once when the class loads; it is the only separator DigitsKeyListener accepts, and the
     * watcher swaps it for "." before parsing and back again for display.
     */
    private static final String localDecimalSeparator = FormatUtils.getDecimalSeparator();

    private ConstraintLayout _rootView;
    private Disposable _subscription;
    private TextView _titleView;
    private ImageView _iconView;
    private TextView _bonusTitleView;
    private TextView _countView;
    private SwitchCompat _switchView;
    private EditText _valueEditText;
    private TextView _stepHintView;
    private TextView _maxHintView;
    private TextView _minLimitMsgView;
    private TextView _minLimitValueView;
    private PaymentOptionsSnapshot _paymentOptions;
    /**
     * Defaults to UNCREATED_ORDER, so a view that is never configured reads the current client and
     * writes to PaymentManager's bonus amount.
     */
    private DisplayMode _displayMode = DisplayMode.UNCREATED_ORDER;
    /**
     * Must stay the same object for the view's life, because every programmatic setText removes
     * and re-adds this exact instance.
     */
    private TextWatcher _currentValueWatcher;
    private BonusChangeListener _listener;
    private CustomRadioButtonItemView maxUsageItem;
    private CustomRadioButtonItemView customUsageItem;
    /**
     * True until the first value typed while the field has focus; then the input analytics event
     * is logged and this stays false for the rest of the view's life.
     */
    private boolean firstInputPending = true;

    public MenuBonusView(Context context) {
        super(context);

        initView();
    }

    public MenuBonusView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initView();
    }

    /**
     * Without client info, bonuses count as not allowed, which hides the balance and every input
     * that checks this.
     */
    private boolean isBonusAllowed() {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) return clientInfo.isBonusAllowed();

        return false;
    }

    /**
     * Used when the switch turns off or bonus use isn't possible; the radio items and both hints
     * are hidden too, not just the text field.
     */
    private void hideBonusInputs() {
        _valueEditText.setVisibility(GONE);
        maxUsageItem.setVisibility(GONE);
        customUsageItem.setVisibility(GONE);
        _stepHintView.setVisibility(GONE);
        _maxHintView.setVisibility(GONE);
        _stepHintView.setVisibility(GONE);
    }

    private void hideMinLimitViews() {
        _minLimitMsgView.setVisibility(GONE);
        _minLimitValueView.setVisibility(GONE);
    }

    /**
     * Views must be found before the watcher and listeners are wired. The watcher is only created
     * here; it is first attached by updateBonusView or applyRoundedValue, so typing before the
     * first refresh isn't clamped.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_bonus_view, this, true);

        findViews();
        ensureTextWatcher();

        setupTitleClick();
        setupMaxUsageItem();
        setupCustomUsageItem();
    }

    /**
     * Starts unchecked and disabled; onBonusSwitchChanged or updateBonusView enables it once the
     * bonus switch is on.
     */
    private void setupCustomUsageItem() {

        customUsageItem.setTitle(R.string.bonus_custom_usage_title);
        customUsageItem.setChecked(false);

        customUsageItem.setEnabled(false);

        customUsageItem.setListener(this::selectCustomUsage);
    }

    private void setupMaxUsageItem() {

        maxUsageItem.setTitle(R.string.bonus_max_usage_title);
        maxUsageItem.setChecked(false);

        maxUsageItem.setEnabled(false);

        maxUsageItem.setListener(this::selectMaxUsage);
    }

    private void setupTitleClick() {
        _bonusTitleView.setOnClickListener(this::onTitleClicked);
    }

    /**
     * Only digits and the locale's decimal separator can be typed, so a minus sign never reaches
     * the parser. Long-press is turned off, and the field starts hidden until custom usage is
     * chosen.
     */
    private void setupValueInput() {
        _valueEditText.setLongClickable(false);
        _valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + localDecimalSeparator));
        _valueEditText.setOnEditorActionListener(getKeActionListener());
        _valueEditText.setVisibility(GONE);
    }

    private void ensureTextWatcher() {
        if (_currentValueWatcher == null) {
            _currentValueWatcher = getCurrentValueTextWatcher();
        }
    }

    private void findViews() {
        _rootView = findViewById(R.id.bonus_root_view);
        _titleView = findViewById(R.id.view_title);
        _iconView = findViewById(R.id.bonus_icon);
        _bonusTitleView = findViewById(R.id.bonus_title);
        _countView = findViewById(R.id.bonus_count);
        _switchView = findViewById(R.id.bonus_switch);
        _valueEditText = findViewById(R.id.bonus_selected_value);
        _stepHintView = findViewById(R.id.bonus_step_hint);
        _maxHintView = findViewById(R.id.bonus_max_hint);
        _minLimitMsgView = findViewById(R.id.bonus_min_limit_msg);
        _minLimitValueView = findViewById(R.id.bonus_min_limit_value);
        maxUsageItem = findViewById(R.id.bonus_view_max_usage);
        customUsageItem = findViewById(R.id.bonus_view_custom_usage);
        // Runs here because it needs _valueEditText to have been found first.
        setupValueInput();
    }

    /**
     * Separate from isBonusAllowed: this one decides whether the switch and inputs appear, while
     * isBonusAllowed decides whether the balance and radio items are shown.
     */
    private boolean isBonusUsageAllowed() {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) return clientInfo.isBonusUsageAllowed();

        return false;
    }

    private boolean isCreatedOrderMode() {
        return _displayMode == DisplayMode.CREATED_ORDER;
    }

    /**
     * EDIT_ORDER counts only once setPaymentOptions has supplied a snapshot. Without one, every
     * mode check fails, the working options resolve to null and the current value reads as 0.
     */
    private boolean isEditOrderMode() {
        return _paymentOptions != null && _displayMode == DisplayMode.EDIT_ORDER;
    }

    private boolean isUncreatedOrderMode() {
        return _displayMode == DisplayMode.UNCREATED_ORDER;
    }

    /**
     * The done key rounds and commits the typed amount; returning true consumes the action.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyRoundedValue();
            return true;
        }

        return false;
    }

    /**
     * Switch handler. Off: clears the field, stores 0, and resets the use flag, the commission
     * flag and the bonus sum on the working options. On: stores the computed maximum, refreshes
     * the count, inputs and hints, logs analytics and selects maximum usage. Returns early when
     * there are no working options.
     */
    private void onBonusSwitchChanged(CompoundButton compoundButton, boolean isChecked) {

        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (paymentOptions == null) return;

        paymentOptions.setUseBonus(isChecked);

        if (!isChecked) {
            // With the watcher attached, clearing the text runs afterTextChanged on empty input,
            // which in EDIT_ORDER also stores 0.
            _valueEditText.setText(null);

            setBonusCurrent(0);

            paymentOptions.setUseBonus(false);
            paymentOptions.setCommissionApplied(false);
            paymentOptions.setBonusSum(0d);
            hideBonusInputs();

        } else {

            // In UNCREATED_ORDER this fires the listener; selectMaxUsage below then sets the bonus
            // amount back to 0 and fires it again.
            setBonusCurrent(getComputedBonusMaxValue());

            if (isBonusAllowed()) {

                updateBonusCountView();
                updateInputVisibility();
                updateStepAndMaxHints();
            }

            notifyBonusChecked();

            selectMaxUsage();
        }

        // Enabling follows the new switch state, but only while bonuses are allowed; otherwise the
        // inputs keep their previous enabled state.
        if (isBonusAllowed()) {
            _valueEditText.setEnabled(isChecked);
            maxUsageItem.setEnabled(isChecked);
            customUsageItem.setEnabled(isChecked);
        }

        // Fired on both branches after the options change; other listener calls may already have
        // happened in the steps above.
        if (_listener != null) _listener.onBonusChanged();
    }

    private void hideValueKeyboard() {
        hideKeyboard(_valueEditText);
    }

    /**
     * A tap on the bonus title toggles the switch, and setChecked then reaches
     * onBonusSwitchChanged through the switch's listener when that listener is attached.
     */
    private void onTitleClicked(View view) {
        if (_switchView.getVisibility() == View.VISIBLE && _switchView.isEnabled()) {
            _switchView.setChecked(!_switchView.isChecked());
        }
    }

    /**
     * Reached through a 300 ms delayed post from selectCustomUsage, after the field has been made
     * visible.
     */
    private void requestValueFocus() {
        showKeyboard();
        _valueEditText.requestFocus();
    }

    /**
     * Spending is capped by both the balance and the per-payment limit: a balance of 500 and a
     * limit of 300 give 300. With no client the result is 0, which makes every computed maximum 0.
     */
    private double getBonusMaxValue() {

        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            return Math.min(clientInfo.getBonusBalance(), clientInfo.getBonusPaymentLimit());
        }

        return 0;
    }

    /**
     * With no client the step is 1.
     */
    private double getBonusSumRounding() {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) return clientInfo.getBonusSumRounding();

        return 1;
    }

    private double getBonusTotalCount() {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) return clientInfo.getBonusBalance();

        return 0;
    }

    /**
     * Before creation the holder's current client is used. In the other modes it is the active
     * order's client, looked up by id, or null when there is no active order or its id isn't
     * positive.
     */
    private ClientInfo getClientInfo() {
        if (isUncreatedOrderMode()) {
            return ClientInfoHolder.getInstance().getClientInfo();
        } else {
            ActiveOrder activeOrder = OrderManager.getInstance().getActiveOrder();
            if (activeOrder != null) {
                int clientId = activeOrder.getClientId();
                if (clientId > 0) {
                    return ClientInfoHolder.getInstance().findClient(clientId);
                }
            }
        }

        return null;
    }

    /**
     * Upper bound for the amount. Before creation it is the lower of the preliminary cost and
     * getBonusMaxValue, cut down to a whole number of rounding steps: cost 275, max 300 and step
     * 50 give 275 - 25 = 250. After creation the order total replaces the cost, and the step comes
     * from OrderManager's client info rather than getClientInfo: total 830, max 1000 and step 100
     * give 800. A step of 0 or less skips the cut.
     */
    private double getComputedBonusMaxValue() {
        if (isUncreatedOrderMode()) {

            // BigDecimal.valueOf uses each double's decimal string, so remainders with steps like
            // 0.1 come out exact instead of carrying binary error.
            BigDecimal preCost = BigDecimal.valueOf(getPreCost());
            BigDecimal bonusMax = BigDecimal.valueOf(getBonusMaxValue());
            BigDecimal maxValue = BigDecimal.valueOf(Math.min(preCost.doubleValue(), bonusMax.doubleValue()));
            BigDecimal rounding = BigDecimal.valueOf(getBonusSumRounding());

            if (rounding.doubleValue() > 0) {
                return maxValue.subtract(maxValue.remainder(rounding)).doubleValue();
            } else {
                return BigDecimal.valueOf(maxValue.doubleValue()).doubleValue();
            }
        } else if (isCreatedOrderMode() || isEditOrderMode()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            if (paymentOptions != null) {

                ClientInfo clientInfo = OrderManager.getInstance().getClientInfo();
                if (clientInfo != null) {

                    BigDecimal bonusRounding = BigDecimal.valueOf(clientInfo.getBonusSumRounding());
                    BigDecimal totalSum = BigDecimal.valueOf(paymentOptions.getTotalSum());
                    BigDecimal bonusMax = BigDecimal.valueOf(getBonusMaxValue());
                    BigDecimal maxValue = BigDecimal.valueOf(Math.min(bonusMax.doubleValue(), paymentOptions.getTotalSum()));
                    if (bonusRounding.doubleValue() > 0) {
                        BigDecimal remainder = maxValue.remainder(bonusRounding);

                        return Math.min(totalSum.doubleValue(), maxValue.subtract(remainder).doubleValue());
                    } else {
                        return BigDecimal.valueOf(Math.min(totalSum.doubleValue(), maxValue.doubleValue())).doubleValue();
                    }
                }
            }
        }

        // Also reached in EDIT_ORDER without a snapshot, or when OrderManager has no client info.
        return 0;
    }

    /**
     * Watcher on the custom amount field. It clamps each edit to the range from 0 to
     * getComputedBonusMaxValue(), stores the result through setBonusCurrent and rewrites the text,
     * removing itself first so its own setText calls don't re-enter it.
     */
    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String val = s.toString();

                // Collapses "00" and longer runs of zeros to "0", detaching the watcher so the
                // replacement doesn't run this check again.
                Matcher zeroMatcher = zerosPattern.matcher(val);
                if (zeroMatcher.matches()) {
                    _valueEditText.removeTextChangedListener(_currentValueWatcher);
                    _valueEditText.setText("0");
                    _valueEditText.addTextChangedListener(_currentValueWatcher);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = s.toString();
                if (!val.isEmpty()) {
                    // Recomputed on each edit because the maximum depends on the live cost, total
                    // and balance.
                    double maxValue = getComputedBonusMaxValue();
                    // Number of fraction digits the currency allows, used below to trim extra
                    // decimals.
                    int scale = PaymentManager.getInstance().getCurrencyDigits();

                    _valueEditText.removeTextChangedListener(_currentValueWatcher);

                    // Parsing needs "."; with a comma separator "12,5" becomes "12.5" here and is
                    // turned back before being shown.
                    if (!localDecimalSeparator.equals(".")) {
                        val = val.replaceAll(localDecimalSeparator, ".");
                    }

                    double theVal;
                    boolean isDoubleType = val.contains(".");

                    try {
                        if (isDoubleType) {
                            // A doubled separator collapses to one: "12..5" becomes "12.5".
                            if (val.contains("..")) val = val.replace("..", ".");

                            // A currency without fraction digits can't keep a trailing separator,
                            // so "12." goes back to "12".
                            if (scale == 0 && val.endsWith(".")) {
                                val = val.substring(0, val.length() - 1);
                            }

                            // Removes the last typed character once the fraction is longer than
                            // the scale: with scale 2, "12.345" becomes "12.34".
                            if (scale > 0 && val.substring(val.indexOf(".") + 1).length() >= scale + 1) {
                                val = val.substring(0, val.length() - 1);
                            }

                            Matcher matcher = multipleDotPattern.matcher(val);
                            if (matcher.matches() && matcher.groupCount() == 1) {
                                val = matcher.group(1);
                            }

                            if (val == null) val = "";

                            // A string left empty or malformed throws NumberFormatException here,
                            // for example "." with scale 0, which was trimmed to "". The catch
                            // below handles it by clearing the field.
                            theVal = Double.parseDouble(val);
                            theVal = FormatUtils.round(theVal, 2);
                            // Above the maximum, the field shows the maximum in the currency
                            // format instead: with max 250, typing "300.5" stores 250.
                            if (theVal > maxValue) {//put max on EditText
                                String format = PaymentManager.getInstance().getCurrencyFormat();
                                _valueEditText.setText(String.format(format, maxValue));

                                setBonusCurrent(maxValue);

                            } else if (theVal < 0) {//put zero on EditText

                                String format = PaymentManager.getInstance().getCurrencyFormat();
                                _valueEditText.setText(String.format(format, 0d));

                                setBonusCurrent(0);

                            } else {//put bonus current value on EditText

                                // Within range, the value is stored as typed, and the possibly
                                // trimmed text is written back with the locale separator restored.
                                setBonusCurrent(theVal);

                                if (!localDecimalSeparator.equals(".")) {
                                    val = val.replaceAll("\\.", localDecimalSeparator);
                                    _valueEditText.setText(val);
                                } else {
                                    _valueEditText.setText(val);
                                }
                            }
                        } else {
                            // Whole numbers go through Integer.parseInt, so a digit string beyond
                            // the int range, such as "99999999999", throws and clears the field.
                            theVal = Integer.parseInt(val);
                            if (theVal > maxValue) {//put max on EditText

                                String format = PaymentManager.getInstance().getCurrencyFormat();
                                _valueEditText.setText(String.format(format, maxValue));

                                setBonusCurrent(maxValue);

                            } else if (theVal < 0) {//put zero on EditText

                                String format = PaymentManager.getInstance().getCurrencyFormat();
                                _valueEditText.setText(String.format(format, 0d));

                                setBonusCurrent(0);

                            } else {//put bonus current value on EditText

                                setBonusCurrent(theVal);

                            }

                            _valueEditText.setSelection(_valueEditText.getText().length());
                        }

                    } catch (NumberFormatException e) {
                        // On a parse failure the previously stored value stays as it was; only the
                        // text is cleared.
                        _valueEditText.setText("");
                    }

                    _valueEditText.addTextChangedListener(_currentValueWatcher);

                    // Only edits made while the field has focus count as user input for the
                    // one-time analytics event.
                    if (_valueEditText.hasFocus()) {
                        notifyBonusInputChanged();
                    }

                } else if (isEditOrderMode()) {
                    setBonusCurrent(0);
                }

                // Keeps the cursor at the end after the rewrites above.
                if (_valueEditText.getText() != null && _valueEditText.getText().length() > 0) {
                    _valueEditText.setSelection(_valueEditText.getText().length());
                }
            }
        };
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        return this::onEditorAction;
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return this::onBonusSwitchChanged;
    }

    /**
     * Preliminary cost for the selected crew type, or 0 when the order isn't ready or either piece
     * is missing. A cost of 0 makes the UNCREATED_ORDER maximum 0.
     */
    private double getPreCost() {
        if (OrderManager.getInstance().isOrderReady()) {

            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

            if (orderPreliminaryInfo != null && crewType != null) {
                return orderPreliminaryInfo.getResultForCrewType(crewType).getCost();
            }
        }

        return 0f;
    }

    /**
     * Snaps the current amount to a multiple of the client's step that doesn't exceed
     * getComputedBonusMaxValue(). With step 50 and max 250: 137 rounds up to 150, 120 down to 100,
     * and 20 up to one full step, 50. When the amount is 0 or no candidate fits, it returns 0 and,
     * unless maximum usage is checked, turns bonus use off.
     */
    private double getRoundedBonusValue() {
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo == null) return 0d;

        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (paymentOptions == null) return 0d;

        // Runs only while bonus use is on or a positive sum is already stored; otherwise the
        // result is 0 with no side effects.
        if (paymentOptions.isUseBonus() || paymentOptions.getBonusSumOrTotal() > 0) {

            BigDecimal bonus = BigDecimal.valueOf(getCurrentBonusValue());
            BigDecimal roundingBonus = BigDecimal.valueOf(clientInfo.getBonusSumRounding());

            if (roundingBonus.doubleValue() > 0) {

                BigDecimal maxValue = BigDecimal.valueOf(getComputedBonusMaxValue());
                // coeff is the whole number of steps in the bonus. The remainder then decides
                // which multiple is tried.
                BigDecimal result = bonus.divide(roundingBonus, 0, RoundingMode.DOWN);
                int coeff = result.intValue();
                BigDecimal remainder = bonus.remainder(roundingBonus);

                // half keeps the step's scale with HALF_UP: step 50 gives 25, so a remainder of 25
                // or more tries the next multiple up.
                if (remainder.doubleValue() != 0) {
                    BigDecimal half = roundingBonus.divide(BigDecimal.valueOf(2), RoundingMode.HALF_UP);

                    // Rounding up can overshoot the maximum: bonus 240, max 200 and step 50 try
                    // 250, then fall back to (4 - 1) × 50 = 150.
                    if (remainder.doubleValue() >= half.doubleValue()) {
                        remainder = roundingBonus.multiply(BigDecimal.valueOf(1 + coeff));
                        if (remainder.doubleValue() <= maxValue.doubleValue()) {
                            return remainder.doubleValue();
                        } else {
                            remainder = roundingBonus.multiply(BigDecimal.valueOf(Math.max(coeff - 1, 1)));
                            if (remainder.doubleValue() <= maxValue.doubleValue()) {
                                return remainder.doubleValue();
                            } else {

                                if (!maxUsageItem.isChecked())
                                    paymentOptions.setUseBonus(false);

                                return 0d;
                            }
                        }
                    } else {
                        // Rounding down never goes below one step, so 20 with step 50 becomes 50
                        // when 50 fits under the maximum.
                        remainder = roundingBonus.multiply(BigDecimal.valueOf(Math.max(coeff, 1)));
                        if (remainder.doubleValue() <= maxValue.doubleValue()) {
                            return remainder.doubleValue();
                        } else {

                            if (!maxUsageItem.isChecked())
                                paymentOptions.setUseBonus(false);

                            return 0d;
                        }
                    }
                } else {
                    // An exact multiple, such as 150 with step 50, is returned unchanged.
                    if (coeff != 0) {
                        if (coeff > 0 && remainder.doubleValue() == 0) {
                            return bonus.doubleValue();
                        } else {
                            return 0d;
                        }
                    } else {
                        // A zero amount with maximum usage checked returns 0 but leaves bonus use
                        // on.
                        if (maxUsageItem.isChecked())
                            return 0d;
                    }

                    if (!maxUsageItem.isChecked())
                        paymentOptions.setUseBonus(false);

                    return 0d;
                }

            } else {
                // Without a positive step, the amount is only capped at the maximum.
                if (bonus.doubleValue() != 0) {
                    return Math.min(bonus.doubleValue(), getComputedBonusMaxValue());
                } else {
                    if (maxUsageItem.isChecked())
                        return 0d;
                }

                if (!maxUsageItem.isChecked())
                    paymentOptions.setUseBonus(false);

                return 0d;
            }
        }

        return 0d;
    }

    /**
     * UNCREATED_ORDER and CREATED_ORDER both edit PaymentManager's shared options, and EDIT_ORDER
     * edits the injected snapshot; otherwise the result is null and callers stop early.
     */
    private PaymentOptions getWorkPaymentOptions() {
        if (isUncreatedOrderMode()) {

            return PaymentManager.getInstance().getOptions();

        } else if (isCreatedOrderMode()) {

            return PaymentManager.getInstance().getOptions();

        } else if (isEditOrderMode()) {
            return _paymentOptions;
        }

        return null;
    }

    /**
     * Logged at most once per view instance.
     */
    private void notifyBonusInputChanged() {
        if (firstInputPending) {
            firstInputPending = false;
            AnalyticsManager.getInstance().logEvent("on_bonus_change_by_input", new Bundle());
        }
    }

    /**
     * Logged each time the switch is turned on.
     */
    private void notifyBonusChecked() {
        AnalyticsManager.getInstance().logEvent("on_bonus_checked", new Bundle());
    }

    /**
     * When client info is loaded and bonuses are allowed, resets the stored amount and the text to
     * the computed maximum. Otherwise it clears both and makes the count invisible, which keeps
     * its space.
     */
    private void updateBonusCountView() {
        PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (ClientInfoHolder.getInstance().isClientInfoLoaded() && isBonusAllowed()) {
            updateBonusTotalText();
            _countView.setVisibility(VISIBLE);
            if (paymentOptions != null) {
                setBonusCurrent(getComputedBonusMaxValue());
                // With the watcher attached, this setText also runs through clamping, which may
                // store the same maximum again.
                _valueEditText.setText(formatBonusValue(getComputedBonusMaxValue()));
            }
        } else {
                _countView.setText(null);
                _countView.setVisibility(INVISIBLE);
                _valueEditText.setText(null);
                if (paymentOptions != null) {
                    setBonusCurrent(0d);
                }
        }
    }

    /**
     * Switches to typing an amount and pre-fills a starting value: the computed maximum before
     * creation, or PaymentManager's max payable when it is above -1 after creation or while
     * editing. In EDIT_ORDER the snapshot's use and commission flags are cleared and its sum set
     * to the computed maximum before the shared options are synced.
     */
    private void selectCustomUsage() {

        customUsageItem.setChecked(true);
        maxUsageItem.setChecked(false);

        maxUsageItem.refresh();
        customUsageItem.refresh();

        // Shown only while bonuses are allowed, but enabled in either case.
        _valueEditText.setVisibility(isBonusAllowed() ? VISIBLE : GONE);
        _valueEditText.setEnabled(true);

        double maxValue = getComputedBonusMaxValue();

        if (isUncreatedOrderMode()) {

            _valueEditText.setText(formatBonusValue(maxValue));

            if (_listener != null)
                _listener.onBonusChanged();
        } else if (isCreatedOrderMode()) {

            double max = PaymentManager.getInstance().getMaxPayable();
            if (max > -1) {
                _valueEditText.setText(formatBonusValue(max));
            } else _valueEditText.setText(formatBonusValue(maxValue));

        } else if (isEditOrderMode()) {

            _paymentOptions.setUseBonus(false);
            _paymentOptions.setBonusSum(maxValue);
            _paymentOptions.setCommissionApplied(false);

            syncPaymentOptionsState();

            double max = PaymentManager.getInstance().getMaxPayable();
            if (max > -1) {
                _valueEditText.setText(formatBonusValue(max));
            } else
                _valueEditText.setText(formatBonusValue(maxValue));

            if (_listener != null)
                _listener.onBonusChanged();
        }

        // Focus and the keyboard are requested 300 ms later through a Handler, after the
        // visibility change.
        new Handler().postDelayed(this::requestValueFocus, 300);

        // Leaving maximum usage in CREATED_ORDER turns off the auto-pay flag and the other flag
        // that selectMaxUsage turns on.
        if (isCreatedOrderMode()) {
            PaymentManager.getInstance().setAutoPay(false);
            PaymentManager.getInstance().setGpayFlag(false);
        }
    }

    /**
     * The currency format string is used as the format pattern with a single numeric argument.
     */
    private String formatBonusValue(double value) {
        return String.format(PaymentManager.getInstance().getCurrencyFormat(), value);
    }

    /**
     * Does nothing until client info is loaded. Then it shows the stored amount when bonus use is
     * on, or in EDIT_ORDER when a positive sum exists; otherwise it clears the field.
     */
    private void refreshBonusValueText() {
        if (ClientInfoHolder.getInstance().isClientInfoLoaded()) {

            PaymentOptions paymentOptions = getWorkPaymentOptions();
            if (paymentOptions == null) return;

            if (paymentOptions.isUseBonus() || (isEditOrderMode() && paymentOptions.getBonusSumOrTotal() > 0)) {

                double max = getCurrentBonusValue();
                // updateBonusView calls this with the watcher detached, so this text isn't clamped
                // again.
                max = FormatUtils.round(max, 2);
                _valueEditText.setText(formatBonusValue(max));

            } else _valueEditText.setText(null);
        }
    }

    /**
     * Only acts when a snapshot has been set: it marks the shared options' sum as edited and
     * copies the snapshot's cash or cashless mode onto them.
     */
    private void syncPaymentOptionsState() {
        if (_paymentOptions != null) {
            PaymentManager.getInstance().getOptions().markSumEdited();
            if (_paymentOptions.isCashlessPayment()) {
                PaymentManager.getInstance().getOptions().setCashlessMode();
            } else {
                PaymentManager.getInstance().getOptions().setCashMode();
            }
        }
    }

    /**
     * The step hint appears only for a positive step the client is set to show, and the max hint
     * only for a positive bonusSumMax the client is set to show. In each hint, the first
     * occurrence of the formatted number is colorized.
     */
    private void updateStepAndMaxHints() {
        ClientInfo clientInfo = getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo != null && isBonusAllowed()) {
            double bonusRounding = clientInfo.getBonusSumRounding();
            String rounding = String.format(paymentManager.getCurrencyFormat(), bonusRounding);

            String stepText = String.format(getResources().getString(R.string.bonus_slider_step_hint), rounding);
            if (bonusRounding > 0 && clientInfo.isShowBonusRounding()) {
                int start = stepText.indexOf(rounding);
                int end1 = rounding.length() + start;

                _stepHintView.setText(SpanUtils.colorize(stepText, start, end1, ContextCompat.getColor(getContext(), R.color.settings_text_color)));
                _stepHintView.setVisibility(VISIBLE);
            } else {
                _stepHintView.setText(null);
                _stepHintView.setVisibility(GONE);
            }

            double bonusSumMax = clientInfo.getBonusSumMax();
            if (bonusSumMax > 0 && clientInfo.isShowBonusSumMax()) {
                String max = String.format(paymentManager.getCurrencyFormat(), bonusSumMax);

                String maxStrHint = String.format(getResources().getString(R.string.activity_balance_bonus_max), max);
                int startMax = maxStrHint.indexOf(max);
                int endMax = max.length() + startMax;

                _maxHintView.setText(SpanUtils.colorize(maxStrHint, startMax, endMax, ContextCompat.getColor(getContext(), R.color.settings_text_color)));
                _maxHintView.setVisibility(VISIBLE);

                // The max hint's top is anchored below the value field with the hint margin.
                // updateMinLimitInfo anchors the same view below the min-limit value instead, and
                // whichever runs last decides.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(_rootView);

                constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_selected_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(_rootView);
            } else {
                _maxHintView.setText(null);
                _maxHintView.setVisibility(GONE);
            }
        } else {
            _maxHintView.setText(null);
            _maxHintView.setVisibility(GONE);

            _stepHintView.setText(null);
            _stepHintView.setVisibility(GONE);
        }
    }

    /**
     * Switches to spending the maximum and hides, disables and closes the keyboard for the field.
     * Before creation the bonus amount is reset to 0 with cash-only set. After creation, max
     * payable becomes the computed maximum and the auto-pay and other flag are set. While editing,
     * the snapshot's use and commission flags go on with the sum at the maximum, and
     * updateBonusView later reads that commission flag to re-check this item.
     */
    private void selectMaxUsage() {
        maxUsageItem.setChecked(true);
        customUsageItem.setChecked(false);

        customUsageItem.refresh();
        maxUsageItem.refresh();

        _valueEditText.setVisibility(GONE);
        _valueEditText.setEnabled(false);
        hideKeyboard(_valueEditText);

        if (isUncreatedOrderMode()) {
            PaymentManager.getInstance().setCashOnly(true);
            PaymentManager.getInstance().setBonusAmount(0d);

            if (_listener != null)
                _listener.onBonusChanged();
        } else if (isCreatedOrderMode()) {
            PaymentManager.getInstance().setCashOnly(true);
            PaymentManager.getInstance().setMaxPayable(getComputedBonusMaxValue());
            PaymentManager.getInstance().setAutoPay(true);
            PaymentManager.getInstance().setGpayFlag(true);
        } else if (isEditOrderMode()) {
            _paymentOptions.setUseBonus(true);
            _paymentOptions.setBonusSum(getComputedBonusMaxValue());
            _paymentOptions.setCommissionApplied(true);

            if (_listener != null)
                _listener.onBonusChanged();
        }
    }

    private void updateTitleVisibility() {
        _titleView.setText(R.string.select_payment_options_bonus);

        // Hidden when the host context is PaymentOptionsActivity or FinishOrderActivity; shown in
        // any other host.
        if (getContext() instanceof PaymentOptionsActivity || getContext() instanceof FinishOrderActivity) {
            _titleView.setVisibility(GONE);
        } else {
            _titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * Rebuilds the whole widget from current state. When bonus usage is allowed, it syncs the
     * switch, enabled states, text and hints with listeners detached, then restores the checked
     * radio item for the mode. Otherwise it hides the inputs and shows the minimum-limit info. The
     * balance line is updated last, based on isBonusAllowed.
     */
    private void updateBonusView() {

        Drawable bonusDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent);

        _iconView.setImageDrawable(bonusDrawable);

        _bonusTitleView.setText(R.string.main_menu_bonus_title);

        // Reset on each refresh because updateMinLimitInfo may recolor the count and icon.
        _countView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (isBonusUsageAllowed()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();
            // Returning here also skips the balance update at the end.
            if (paymentOptions == null) return;

            boolean isBonusEnabled = paymentOptions.isUseBonus() || paymentOptions.getBonusSumOrTotal() > 0;

            _switchView.setVisibility(VISIBLE);
            // Both listeners are detached so that setting the switch and text here triggers
            // neither onBonusSwitchChanged nor input clamping; they are reattached below.
            _switchView.setOnCheckedChangeListener(null);
            _valueEditText.removeTextChangedListener(_currentValueWatcher);
            _switchView.setChecked(isBonusEnabled);

            _bonusTitleView.setVisibility(VISIBLE);

            _valueEditText.setEnabled(isBonusEnabled);
            maxUsageItem.setEnabled(isBonusEnabled);
            customUsageItem.setEnabled(isBonusEnabled);

            refreshBonusValueText();

            if (isBonusEnabled)
                updateStepAndMaxHints();

            _switchView.setOnCheckedChangeListener(getOnCheckedChangeListener());
            _valueEditText.addTextChangedListener(_currentValueWatcher);

            updateUsageVisibility();

            hideMinLimitViews();

            if (isCreatedOrderMode()) {

                // In CREATED_ORDER, maximum usage is restored when a card is selected on the
                // server and either the order is already paid or any two of the total, the stored
                // sum and the bonus maximum are equal; otherwise custom usage is chosen. Either
                // select method rewrites PaymentManager state, and selectCustomUsage also posts a
                // focus request.
                if ((PaymentManager.getInstance().isCardSelectedOnServer() && (PaymentManager.getInstance().isPaid()
                        || (paymentOptions.getTotalSum() == paymentOptions.getBonusSumOrTotal()
                        || paymentOptions.getTotalSum() == getBonusMaxValue()
                        || paymentOptions.getBonusSumOrTotal() == getBonusMaxValue())))) {

                    maxUsageItem.setChecked(true);
                    selectMaxUsage();
                } else {
                    customUsageItem.setChecked(true);
                    selectCustomUsage();
                }

            } else if (isUncreatedOrderMode()) {
                // Only the radio states and field visibility are set here, without the select
                // methods, so PaymentManager isn't rewritten. A zero stored sum means maximum
                // usage; a nonzero one means custom usage.
                if (OrderManager.getInstance().isOrderReady() && isBonusUsageAllowed()) {

                    if (isBonusEnabled && paymentOptions.getBonusSumOrTotal() == 0) {

                        maxUsageItem.setChecked(true);
                        customUsageItem.setChecked(false);

                        _valueEditText.setVisibility(GONE);

                    } else if (isBonusEnabled && paymentOptions.getBonusSumOrTotal() != 0) {

                        customUsageItem.setChecked(true);
                        maxUsageItem.setChecked(false);

                        _valueEditText.setVisibility(VISIBLE);

                    }
                }
            } else if (isEditOrderMode() && isBonusUsageAllowed()) {

                // The commission flag, set by selectMaxUsage and cleared by selectCustomUsage,
                // tells which item to restore while editing.
                if (isBonusEnabled && paymentOptions.isCommissionApplied()) {

                    maxUsageItem.setChecked(true);
                    customUsageItem.setChecked(false);

                    _valueEditText.setVisibility(GONE);

                } else if (isBonusEnabled && paymentOptions.getBonusSumOrTotal() != 0) {

                    customUsageItem.setChecked(true);
                    maxUsageItem.setChecked(false);

                    _valueEditText.setVisibility(VISIBLE);
                }
            }

            if (isBonusEnabled) {
                maxUsageItem.refresh();
                customUsageItem.refresh();
            }

        } else {
            // Bonus usage isn't allowed: every control is hidden, and updateMinLimitInfo explains
            // how far the balance is from the minimum.
            _bonusTitleView.setVisibility(GONE);

            _switchView.setVisibility(GONE);
            customUsageItem.setVisibility(GONE);
            maxUsageItem.setVisibility(GONE);
            _valueEditText.setVisibility(GONE);

            _maxHintView.setVisibility(GONE);
            _stepHintView.setVisibility(GONE);

            updateMinLimitInfo();
        }

        if (isBonusAllowed()) {
            updateBonusTotalText();
            _countView.setVisibility(VISIBLE);
        } else {
            _countView.setText(null);
            _countView.setVisibility(GONE);
        }
    }

    /**
     * Routes a bonus value to wherever the current mode keeps it. Before creation it goes to
     * PaymentManager.setBonusAmount, for a created order to setMaxPayable, and when editing to the
     * snapshot's bonus sum.
     */
    private void setBonusCurrent(double val) {

        // Each mode's write is followed by a listener call, except in CREATED_ORDER, where only
        // max payable changes.
        if (isUncreatedOrderMode()) {
            PaymentManager.getInstance().setBonusAmount(val);

            if (_listener != null)
                _listener.onBonusChanged();
        } else if (isCreatedOrderMode()) {
            PaymentManager.getInstance().setMaxPayable(val);
        } else if (isEditOrderMode()) {
            _paymentOptions.setBonusSum(val);

            // The shared options are synced on every edit-mode write, which marks their sum as
            // edited.
            syncPaymentOptionsState();

            // With maximum usage checked, any stored value keeps bonus use on.
            if (maxUsageItem.isChecked())
                _paymentOptions.setUseBonus(true);

            // The listener runs before the fallback and full-coverage adjustments below, so it
            // sees the sums as they were before them.
            if (_listener != null)
                _listener.onBonusChanged();

            // With bonus unused, no bonus sum and all three other sums at zero, the whole total is
            // assigned to cashless or cash according to the default: a total of 500 with a
            // cashless default sets cashless to 500.
            if (!_paymentOptions.isUseBonus() && _paymentOptions.getBonusSumOrTotal() == 0) {
                if (_paymentOptions.getCashSum() == 0 && _paymentOptions.getCashlessSum() == 0 && _paymentOptions.getCardSum() == 0) {
                    if (_paymentOptions.isCashlessDefault()) {
                        _paymentOptions.setCashlessSum(_paymentOptions.getTotalSum());
                    } else {
                        _paymentOptions.setCashSum(_paymentOptions.getTotalSum());
                    }
                }
            }

            // Exact equality with the total means the bonus pays everything, so the cash, cashless
            // and card sums are zeroed; 499.99 against 500 leaves them as they are.
            if (val == _paymentOptions.getTotalSum()) {
                _paymentOptions.setCashSum(0);
                _paymentOptions.setCashlessSum(0);
                _paymentOptions.setCardSum(0);
            }
        }
    }

    /**
     * The field is shown only while custom usage is checked. Before a new order's cost is known
     * nothing here changes visibility.
     */
    private void updateInputVisibility() {

        if (isBonusAllowed()) {
            // Nothing to update until the new order is ready (a created or edited one has its cost)
            if (isUncreatedOrderMode() && !OrderManager.getInstance().isOrderReady()) return;

            if (customUsageItem.isChecked())
                _valueEditText.setVisibility(VISIBLE);
        } else {
            _valueEditText.setVisibility(GONE);
        }

        // These follow isBonusAllowed only. In updateBonusView this runs after
        // updateStepAndMaxHints, so there the step hint's visibility ends up set here unless the
        // early return above is taken.
        maxUsageItem.setVisibility(isBonusAllowed() ? VISIBLE : GONE);
        customUsageItem.setVisibility(isBonusAllowed() ? VISIBLE : GONE);
        _stepHintView.setVisibility(isBonusAllowed() ? VISIBLE : GONE);

    }

    /**
     * Explains the bonus threshold when bonus usage isn't allowed. A zero minimum or a balance of
     * 0 or less shows the no-bonus text. Otherwise the value line shows the gap: a minimum of 100
     * with a balance of 140 shows 40, and with a balance of 40 it shows 60 plus a max hint naming
     * the minimum.
     */
    private void updateMinLimitInfo() {
        ClientInfo clientInfo = getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo != null) {
            double bonusSumMin = clientInfo.getBonusSumMin();
            double bonusTotal = clientInfo.getBonusBalance();
            if (bonusSumMin == 0 || bonusTotal <= 0) {

                _minLimitValueView.setText(R.string.no_bonus_str);
                _minLimitValueView.setVisibility(VISIBLE);
                _minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));

                // The message keeps its space while invisible, so the layout doesn't shift.
                _minLimitMsgView.setVisibility(INVISIBLE);
                _minLimitMsgView.setVisibility(INVISIBLE);
                _maxHintView.setVisibility(GONE);

            } else {
                _minLimitMsgView.setText(R.string.bonus_min_limit_msg);

                _minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));

                if (bonusTotal > bonusSumMin) {
                    String minLimit = String.format(paymentManager.getCurrencyFormat(), bonusTotal - bonusSumMin);
                    String bonusSumStr = String.format(getResources().getString(R.string.bonus_min_limit_value), minLimit);

                    _minLimitValueView.setText(bonusSumStr);
                } else {
                    String minLimit = String.format(paymentManager.getCurrencyFormat(), bonusSumMin - bonusTotal);
                    String bonusSumStr = String.format(getResources().getString(R.string.bonus_min_limit_value), minLimit);

                    _minLimitValueView.setText(bonusSumStr);

                    String max = String.format(paymentManager.getCurrencyFormat(), bonusSumMin);

                    String maxStrHint = String.format(getResources().getString(R.string.bonus_left_msg), max);
                    int startMax = maxStrHint.indexOf(max);
                    int endMax = max.length() + startMax;

                    _maxHintView.setText(SpanUtils.colorize(maxStrHint, startMax, endMax, ContextCompat.getColor(getContext(), R.color.settings_text_color)));
                    _maxHintView.setVisibility(VISIBLE);

                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(_rootView);

                    constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_min_limit_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                    constraintSet.applyTo(_rootView);
                }

                _minLimitMsgView.setVisibility(VISIBLE);
                _minLimitValueView.setVisibility(VISIBLE);

                // The icon and count are recolored here; updateBonusView resets both at its start.
                Drawable bonusDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.order_history_text_color);
                _iconView.setImageDrawable(bonusDrawable);

                _countView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));

            }
        }
    }

    /**
     * Shows the whole balance, not the spendable maximum, rounded to two places and formatted.
     */
    private void updateBonusTotalText() {
        double total = getBonusTotalCount();
        total = FormatUtils.round(total, 2);
        _countView.setText(String.format(PaymentManager.getInstance().getCurrencyFormat(), total));
    }

    /**
     * When bonus use isn't possible, the radio items and hints are hidden along with the field.
     */
    private void updateUsageVisibility() {
        if (isBonusUsable()) {
            updateInputVisibility();
        } else {
            hideBonusInputs();
        }
    }

    /**
     * Before creation only the use flag counts; after creation or while editing, a positive stored
     * sum also counts even with the flag off.
     */
    private boolean isBonusUsable() {
        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (paymentOptions == null) return false;

        if (isUncreatedOrderMode()) {
            return paymentOptions.isUseBonus();
        }

        if (isCreatedOrderMode()) {
            return paymentOptions.isUseBonus() || paymentOptions.getBonusSumOrTotal() > 0;
        }

        return isEditOrderMode() && (_paymentOptions.isUseBonus() || _paymentOptions.getBonusSumOrTotal() > 0);
    }

    /**
     * The keyboard closes 500 ms after the call, through the field's message queue.
     */
    public void scheduleHideKeyboard() {
        _valueEditText.postDelayed(this::hideValueKeyboard, 500);
    }

    /**
     * Consumes back only while a listener is set and input has focus, turning it into
     * onDismissRequest; otherwise the caller handles back.
     */
    public boolean handleBackPress() {
        if (_listener != null && isInputFocused()) {
            _listener.onDismissRequest();
            return true;
        }

        return false;
    }

    /**
     * Reads from the same store that setBonusCurrent writes for the mode, so the two stay paired;
     * returns 0 when no mode applies.
     */
    public double getCurrentBonusValue() {
        if (isUncreatedOrderMode()) {
            return PaymentManager.getInstance().getBonusAmount();
        } else if (isCreatedOrderMode()) {
            return PaymentManager.getInstance().getMaxPayable();
        } else if (isEditOrderMode()) {
            return _paymentOptions.getBonusSumOrTotal();
        }

        return 0d;
    }

    public PaymentOptionsSnapshot getPaymentOptions() {
        return _paymentOptions;
    }

    /**
     * Rounds the current amount through getRoundedBonusValue, shows and stores it, and drops the
     * focus and keyboard; in EDIT_ORDER with the switch off it does nothing. The watcher is
     * detached so the formatted text isn't clamped again, and it is added afterwards even if it
     * wasn't attached before.
     */
    public void applyRoundedValue() {
        if (isEditOrderMode()) {
            if (!_switchView.isChecked()) {
                return;
            }
        }

        _valueEditText.removeTextChangedListener(_currentValueWatcher);

        double roundedBonusValue = getRoundedBonusValue();

        String format = PaymentManager.getInstance().getCurrencyFormat();
        _valueEditText.setText(String.format(format, roundedBonusValue));

        setBonusCurrent(roundedBonusValue);
        hideKeyboard(_valueEditText);
        _valueEditText.clearFocus();

        _valueEditText.addTextChangedListener(_currentValueWatcher);
    }

    /**
     * Commits the amount: the computed maximum under maximum usage, otherwise the rounded custom
     * amount. It acts only while bonus use is on and is skipped in EDIT_ORDER with the switch off.
     */
    public void applyBonusOnFocusLost() {
        if (isEditOrderMode()) {
            if (!_switchView.isChecked()) {
                return;
            }
        }

        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if (paymentOptions == null) return;

        if (paymentOptions.isUseBonus()) {
            setBonusCurrent(maxUsageItem.isChecked() ? getComputedBonusMaxValue() : getRoundedBonusValue());
        }
    }


    /**
     * On detach the rounded value is committed, which in UNCREATED_ORDER and EDIT_ORDER also calls
     * the listener, and then any held subscription is disposed.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(_valueEditText);
        setBonusCurrent(getRoundedBonusValue());

        if (_subscription != null) {
            _subscription.dispose();
            _subscription = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Changes where every read and write goes; call this before refresh so the view reads the
     * right store.
     */
    public void setDisplayMode(DisplayMode mode) {
        _displayMode = mode;
    }

    public void setListener(BonusChangeListener listener) {
        _listener = listener;
    }

    /**
     * Required for EDIT_ORDER, which stays inactive while this is null.
     */
    public void setPaymentOptions(PaymentOptionsSnapshot paymentOptions) {
        _paymentOptions = paymentOptions;
    }

    /**
     * A hidden view isn't rebuilt; call this again after making it visible.
     */
    @Override
    public void refresh() {
        if (getVisibility() == VISIBLE) {
            updateBonusView();
            updateTitleVisibility();
        }
    }

    @Keep
    public enum DisplayMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
        EDIT_ORDER,
    }

    /**
     * onBonusChanged follows changes to the stored amount or the selection; onDismissRequest comes
     * from handleBackPress.
     */
    public interface BonusChangeListener {

        void onBonusChanged();

        void onDismissRequest();
    }
}
