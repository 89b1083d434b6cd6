package wrapper;

import android.view.View;
import android.widget.AdapterView;

/**
 * List listener used for having the user interaction with the list items
 *
 */
final class DongleSelectListener implements AdapterView.OnItemClickListener {

	private Wrapper wrapper;

	/**
	 * constructer to initialize the wrapper
	 * @param wrapper
	 */
	DongleSelectListener(Wrapper wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		wrapper.selectedIndex = position;
		wrapper.dialog.dismiss();
		// position indexes dongleList as built by dongleSelect. Connecting may then resume a
		// pending read or ID request.
		wrapper.connectDongle(wrapper.dongleList.toArray()[wrapper.selectedIndex].toString());
	}
}
