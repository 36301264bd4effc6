package com.velnenor.home.data;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.R;

/**
 * An item for a built-in function identified by a type string instead of an app component. Its
 * package is the package of the context it was built with, and only the "apptray" type passes
 * validation.
 */
public class InternalFunctionItem extends Item {

    /** The context to work with. */
    public final Context mContext;

    /** The resource id to use as label. */
    public int mLabelResourceId;

    /** The resource id to use as icon. */
    public int mIconResourceId;

    /** Type of the function. */
    public final String mType;

    private final String mPackageName;

    /** Application user. */
    private final UserHandle mUser;

    /** A type for the app tray */
    private static final String TYPE_APPTRAY = "apptray";

    /**
     * Constructs a new item.
     *
     * @param type of the function.
     * @param context the context to work with.
     * @throws IllegalArgumentException if the given type is invalid.
     */
    public InternalFunctionItem(String type, Context context) throws IllegalArgumentException {
        // Validation happens before any field is set; a null type is rejected as well.
        if (!isTypeSupported(type)) {
            throw new IllegalArgumentException("Type: \"" + type + "\" is not supported.");
        }
        mPackageName = context.getPackageName();
        mType = type;
        mUser = Process.myUserHandle();
        mContext = context;
        // If there is another type added, update here
        if (TYPE_APPTRAY.equals(mType)) {
            mLabelResourceId = R.string.home_action_bar_option_app_tray_txt;
            mIconResourceId = R.drawable.home_apptray_normal;
        }
    }

    /**
     * Constructs a new item by copying the given item.
     *
     * @param internalFunctionItem the item to copy.
     */
    public InternalFunctionItem(InternalFunctionItem internalFunctionItem) {
        super(internalFunctionItem);
        mLabelResourceId = internalFunctionItem.mLabelResourceId;
        mIconResourceId = internalFunctionItem.mIconResourceId;
        mPackageName = internalFunctionItem.mPackageName;
        mType = internalFunctionItem.mType;
        mUser = internalFunctionItem.mUser;
        // The copy shares the same Context instance.
        mContext = internalFunctionItem.mContext;
    }

    @Override
    public final Item create() {
        return new InternalFunctionItem(this);
    }

    public static void doAction() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        @SuppressWarnings("UnnecessaryLocalVariable")
        InternalFunctionItem that = (InternalFunctionItem) o;

        // Only the type is compared; package name and user are not.
        if (!mType.equals(that.mType)) {
            return false;
        }

        return true;
    }

    @Override
    public final String getClassName() {
        return null;
    }

    @Override
    public final Intent getIntent() {
        return null;
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
    }

    @Override
    public int hashCode() {
        // The hash mixes package name, type and user. A null user counts as 0.
        int result = mPackageName.hashCode();
        result = 31 * result + mType.hashCode();
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public final boolean isRemovable() {
        // Built-in function items can never be removed.
        return false;
    }


    /** @return true if the given function type is supported. */
    public static boolean isTypeSupported(String type) {
        // Validate type
        return TYPE_APPTRAY.equals(type);
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }

}
