package android.databinding;

/**
 * The component interface the data-binding code generator writes for an app, in the runtime's
 * package: it would hold the app's instance binding adapters. The app's adapters (ViewAdapters)
 * are static, so it is empty, as the generator leaves it then.
 */
public interface DataBindingComponent {
}
