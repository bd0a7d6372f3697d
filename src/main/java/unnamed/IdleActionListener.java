package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *a class which doesnt do anything
 */
public final class IdleActionListener implements ActionListener {
	/**
	 *a method which doesnt do anything
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {

	}
}
