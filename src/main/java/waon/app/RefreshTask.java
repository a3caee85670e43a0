/*
 * Timer task that, when it fires, resets the given service's widget to its blank layout and click
 * bindings.
 */
package waon.app;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
	
	public final WidgetApp.WidgetService service;
	
	public RefreshTask(WidgetApp.WidgetService service) {
		super();
		this.service = service;
	}

	@Override
	public final void run() {
		service.resetWidget(service.widgetName, service.appWidgetManager);
	}
}
