package android.databinding;

/**
 * The mapper the data-binding code generator writes for an app, in the runtime's package. The
 * runtime's ViewDataBinding reads the app's minimum SDK from it (to keep its binding in a view tag
 * id). The app constructs its bindings itself (SoundBoardActivity), so the mapper's lookups from a
 * layout to its binding, used only by DataBindingUtil, are not written.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
