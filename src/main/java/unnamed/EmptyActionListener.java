package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Ignores every action event; the event argument is never read.
 */
public final class EmptyActionListener implements ActionListener {
	/**
	 * this method has no implementation
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {

	}
}
