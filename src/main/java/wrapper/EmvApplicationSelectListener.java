package wrapper;

import android.view.View;
import android.widget.AdapterView;

/**
 * List listener used for having the user interaction with the list items
 *
 */
final class EmvApplicationSelectListener implements AdapterView.OnItemClickListener {

	private Wrapper wrapper;
	/**
	 * constructor to initialize the wrapper
	 * @param wrapper
	 */
	EmvApplicationSelectListener(Wrapper wrapper) {
		this.wrapper = wrapper;
	}
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position indexes the aidLists shown by selectApplication. The dialog closes after the
		// choice reaches the SDK.
		wrapper.emvApplication(position);
		wrapper.dialog.dismiss();
	}
}
