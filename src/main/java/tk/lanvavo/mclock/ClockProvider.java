/*
 * Keeps the widget's clock drawing in ClockService: each widget update starts the service, and the
 * service is stopped once no widget of this provider is left.
 */
package tk.lanvavo.mclock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ClockProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {	//widgetの更新は実行サービスに任せる
        // Starting a service that is already running only calls its onStartCommand again, and that
        // method re-reads the widget IDs.
        Intent sIntent = new Intent(context.getApplicationContext(), ClockService.class);
        context.startService(sIntent);                
	}
	@Override
	public void onEnabled(Context context) {
		// 最初のwidgetが生成した時に呼び出される
		super.onEnabled(context);
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {	//Widgetが一つ削除された時の処理
		/*残りのwidgetがなくなったらサービスを停止する*/
		ComponentName thisWidget = new ComponentName(context, ClockProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// An empty array means no widget of this provider remains, so the per-second redraw
		// service has nothing left to update.
		int[] Ids = appWidgetManager.getAppWidgetIds(thisWidget);
        if(Ids.length == 0) {	//なくなった時
        	Intent sIntent = new Intent(context, ClockService.class);
        	context.stopService(sIntent);
        }
		super.onDeleted(context, appWidgetIds);
	}
	@Override
	public void onDisabled(Context context) {	//すべてのwidgetが削除された時に呼ばれる
		Intent sIntent = new Intent(context, ClockService.class);
    	context.stopService(sIntent);
		super.onDisabled(context);
	}
}
