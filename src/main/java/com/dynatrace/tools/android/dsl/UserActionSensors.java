/*
 * Holds thirteen on/off switches that choose which user-action sensors are applied. Seven cover
 * classic listener callbacks: clicks, item clicks, item selection, menu clicks, page changes,
 * refresh and options-menu selection. The other six cover Compose interactions: clickable,
 * swipeable, semantics, slider, pull-refresh and pager. Each switch has a short DSL setter and a
 * matching api getter whose names differ from the field name; for example, click(...) writes
 * onClickListener and isClick() reads it. All thirteen start enabled, and equals, hashCode and
 * toString each cover every switch, so a copy compares equal to its source until one of them
 * changes.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class UserActionSensors implements Serializable, com.dynatrace.tools.android.api.UserActionSensors {

    /**
     * The first seven fields are the classic listener switches. Their setters, in the same order,
     * are click, itemClick, itemSelect, menuClick, pageChange, refresh and optionSelect.
     */
    private boolean onClickListener;
    private boolean onItemClickListener;
    private boolean onItemSelectedListener;
    private boolean onMenuItemClickListener;
    private boolean onPageChangeListener;
    private boolean onRefreshListener;
    private boolean onOptionsItemSelected;

    /**
     * The six Compose switches are set by the methods prefixed with compose; for example,
     * composeSlider(false) clears onComposeSlider.
     */
    private boolean onComposeClickable;
    private boolean onComposeSwipeable;
    private boolean onComposeSemantics;
    private boolean onComposeSlider;
    private boolean onComposePullRefresh;
    private boolean onComposePager;

    /**
     * Every sensor is on by default, so a build script only needs to name the sensors it wants
     * switched off.
     */
    public UserActionSensors() {
        this(
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true
        );
    }

    /**
     * Copies each flag in declaration order. UserActionOptions calls this when a configuration is
     * duplicated, which gives the copy its own sensors object.
     */
    UserActionSensors(UserActionSensors source) {
        this(
                source.onClickListener,
                source.onItemClickListener,
                source.onItemSelectedListener,
                source.onMenuItemClickListener,
                source.onPageChangeListener,
                source.onRefreshListener,
                source.onOptionsItemSelected,

                source.onComposeClickable,
                source.onComposeSwipeable,
                source.onComposeSemantics,
                source.onComposeSlider,
                source.onComposePullRefresh,
                source.onComposePager
        );
    }

    /**
     * Argument order must match the field order: seven classic flags, then six Compose flags.
     * Because every parameter is a boolean, swapping two arguments still compiles and silently
     * mixes up sensors.
     */
    UserActionSensors(
            boolean onClickListener,
            boolean onItemClickListener,
            boolean onItemSelectedListener,
            boolean onMenuItemClickListener,
            boolean onPageChangeListener,
            boolean onRefreshListener,
            boolean onOptionsItemSelected,

            boolean onComposeClickable,
            boolean onComposeSwipeable,
            boolean onComposeSemantics,
            boolean onComposeSlider,
            boolean onComposePullRefresh,
            boolean onComposePager) {
        this.onClickListener = onClickListener;
        this.onItemClickListener = onItemClickListener;
        this.onItemSelectedListener = onItemSelectedListener;
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.onPageChangeListener = onPageChangeListener;
        this.onRefreshListener = onRefreshListener;
        this.onOptionsItemSelected = onOptionsItemSelected;

        this.onComposeClickable = onComposeClickable;
        this.onComposeSwipeable = onComposeSwipeable;
        this.onComposeSemantics = onComposeSemantics;
        this.onComposeSlider = onComposeSlider;
        this.onComposePullRefresh = onComposePullRefresh;
        this.onComposePager = onComposePager;
    }

    /**
     * Each setter overwrites its flag with no check, and the last call wins: click(false) followed
     * by click(true) leaves clicks enabled.
     */
    public void click(boolean click) {
        this.onClickListener = click;
    }

    public void itemClick(boolean itemClick) {
        this.onItemClickListener = itemClick;
    }

    public void itemSelect(boolean itemSelect) {
        this.onItemSelectedListener = itemSelect;
    }

    public void menuClick(boolean menuClick) {
        this.onMenuItemClickListener = menuClick;
    }

    public void pageChange(boolean pageChange) {
        this.onPageChangeListener = pageChange;
    }

    public void refresh(boolean refresh) {
        this.onRefreshListener = refresh;
    }

    public void optionSelect(boolean optionSelect) {
        this.onOptionsItemSelected = optionSelect;
    }

    /**
     * Each getter returns its stored flag unchanged, under the DSL name rather than the field
     * name.
     */
    @Override
    public boolean isClick() {
        return onClickListener;
    }

    @Override
    public boolean isItemClick() {
        return onItemClickListener;
    }

    @Override
    public boolean isItemSelect() {
        return onItemSelectedListener;
    }

    @Override
    public boolean isMenuClick() {
        return onMenuItemClickListener;
    }

    @Override
    public boolean isPageChange() {
        return onPageChangeListener;
    }

    @Override
    public boolean isRefresh() {
        return onRefreshListener;
    }

    @Override
    public boolean isOptionSelect() {
        return onOptionsItemSelected;
    }

    /**
     * The Compose setters follow the same rule as the classic ones: a plain overwrite where the
     * last call wins.
     */
    public void composeClickable(boolean composeClickable) {
        this.onComposeClickable = composeClickable;
    }

    public void composeSwipeable(boolean composeSwipeable) {
        this.onComposeSwipeable = composeSwipeable;
    }

    public void composeSemantics(boolean composeSemantics) {
        this.onComposeSemantics = composeSemantics;
    }

    public void composeSlider(boolean composeSlider) {
        this.onComposeSlider = composeSlider;
    }

    public void composePullRefresh(boolean composePullRefresh) {
        this.onComposePullRefresh = composePullRefresh;
    }

    public void composePager(boolean composePager) {
        this.onComposePager = composePager;
    }

    @Override
    public boolean isComposeClickable() {
        return onComposeClickable;
    }

    @Override
    public boolean isComposeSwipeable() {
        return onComposeSwipeable;
    }

    @Override
    public boolean isComposeSemantics() {
        return onComposeSemantics;
    }

    @Override
    public boolean isComposeSlider() {
        return onComposeSlider;
    }

    @Override
    public boolean isComposePullRefresh() {
        return onComposePullRefresh;
    }

    @Override
    public boolean isComposePager() {
        return onComposePager;
    }

    /**
     * Hashes all thirteen flags, the same fields equals compares, so equal instances produce the
     * same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                onClickListener,
                onItemClickListener,
                onItemSelectedListener,
                onMenuItemClickListener,
                onPageChangeListener,
                onRefreshListener,
                onOptionsItemSelected,
                onComposeClickable,
                onComposeSwipeable,
                onComposeSemantics,
                onComposeSlider,
                onComposePullRefresh,
                onComposePager);
    }

    /**
     * Compares field by field with ==, which is exact because every field is a primitive boolean.
     * Any object that is not a UserActionSensors is unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UserActionSensors)) return false;
        UserActionSensors that = (UserActionSensors) other;
        return onClickListener == that.onClickListener &&
                onItemClickListener == that.onItemClickListener &&
                onItemSelectedListener == that.onItemSelectedListener &&
                onMenuItemClickListener == that.onMenuItemClickListener &&
                onPageChangeListener == that.onPageChangeListener &&
                onRefreshListener == that.onRefreshListener &&
                onOptionsItemSelected == that.onOptionsItemSelected &&
                onComposeClickable == that.onComposeClickable &&
                onComposeSwipeable == that.onComposeSwipeable &&
                onComposeSemantics == that.onComposeSemantics &&
                onComposeSlider == that.onComposeSlider &&
                onComposePullRefresh == that.onComposePullRefresh &&
                onComposePager == that.onComposePager;
    }

    /**
     * Prints each flag under its field name, not its DSL name; after click(false), for example,
     * the output shows onClickListener=false.
     */
    @Override
    public String toString() {
        return "UserActionSensors{" +
                "onClickListener=" + onClickListener +
                ", onItemClickListener=" + onItemClickListener +
                ", onItemSelectedListener=" + onItemSelectedListener +
                ", onMenuItemClickListener=" + onMenuItemClickListener +
                ", onPageChangeListener=" + onPageChangeListener +
                ", onRefreshListener=" + onRefreshListener +
                ", onOptionsItemSelected=" + onOptionsItemSelected +
                ", onComposeClickable=" + onComposeClickable +
                ", onComposeSwipeable=" + onComposeSwipeable +
                ", onComposeSemantics=" + onComposeSemantics +
                ", onComposeSlider=" + onComposeSlider +
                ", onComposePullRefresh=" + onComposePullRefresh +
                ", onComposePager=" + onComposePager +
                '}';
    }
}
