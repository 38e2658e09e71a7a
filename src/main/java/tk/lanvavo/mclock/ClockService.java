/*
 * Redraws every clock widget about once per second, alternating between the open and close
 * pictures wrapped in hour and minute arcs. onStartCommand creates the widget manager, the views,
 * the Handler loop and the screen receiver only when they are missing, and updateRemoteView then
 * reposts itself every second. Drawing pauses while the static screenOn flag is false, and each
 * picture's last bitmap is reused until its angles change.
 */
package tk.lanvavo.mclock;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.Calendar;

public class ClockService extends Service {
	private Handler mhandler;
	private Runnable mRunnable;
	IntentFilter filter;	//intent登録用
	BroadcastReceiver mReceiver;	//intentPush用　
	/**
	 * Static, so it is shared by the receiver and the redraw loop; it stays true until a
	 * screen-off broadcast arrives.
	 */
	private static boolean screenOn = true;	//画面onかoffか
	// mClock:		widget本体
	// aWM:			widget更新用
	// state:		次に描画する画像(1 = 開, 0 = 閉)
	// pack_String:	パッケージ名
	// rightNow:	現在時刻取得用
	// wIDs:		widgetID管理
	// context:		アプリケーションコンテキスト
	// mImageView:	画像とバーの描画 MyView
	private ClockProvider mClock;
	private AppWidgetManager aWM;
	private int state;
	private String pack_String;
	private Calendar rightNow;
	private int[] wIDs;
	private Context context;
	private static mImageView openView;
	private static mImageView closeView;
	private Bitmap last_open,last_close;
	/**
	 * -1 marks a picture that has never been drawn, and sameM treats a negative hour as that first
	 * case.
	 */
	private int last_h_close = -1,last_m_close = -1,last_h_open = -1,last_m_open = -1;	//値を計算性能（メモリ消費）カットのために保持

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mhandler.removeCallbacks(mRunnable);	// Handlerから削除
		unregisterReceiver(mReceiver);	//intentPushの解除
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(aWM == null){	// 初期チェック必要
			aWM = AppWidgetManager.getInstance(getApplicationContext());	//widget更新用
	        context = getApplicationContext();
		}

		//現在のWidgetIDを取得
        ComponentName thisWidget = new ComponentName(context, ClockProvider.class); 
        // Refreshed on every start, so widgets added later are included in the next
        // updateAppWidget call.
        wIDs = aWM.getAppWidgetIds(thisWidget);     //実際のWidgetIDを取得
		
		// The views are static and outlive a service instance, so the null Handler check makes a
		// fresh instance start its own redraw loop.
		if(openView == null || mhandler == null){	//読み込まれてないとき、またはこのサービスでHandlerが未設定のとき
			/*画像読み込み*/
			openView = new mImageView(context,R.drawable.open);
			openView.setDrawingCacheEnabled(true);
			/*読み込み閉*/
			closeView = new mImageView(context,R.drawable.close);
			closeView.setDrawingCacheEnabled(true);
			
		     //以下Handlerの設定
			mRunnable = new Runnable() {
				@Override
				public void run() {
					updateRemoteView();	//viewのアップデート
			    }
			};
			mhandler = new Handler();	//Handler生成
		    mhandler.post(mRunnable);	//Runnableインスタンスを登録
		}
		
        //画面の(ON,OFF)と時刻のIntentを登録
        if(mReceiver == null){
			filter = new IntentFilter(Intent.ACTION_SCREEN_ON);	// フィルタを設定
	        filter.addAction(Intent.ACTION_SCREEN_OFF);	// アクションを追加
	        filter.addAction(Intent.ACTION_TIME_TICK);	//時刻変更Intent
	        mReceiver = new ScreenReceiver();	//インスタンス生成
	        registerReceiver(mReceiver, filter);	//保持してるserviceとIntentを登録
        }
        return START_STICKY;	// 強制終了されても再起動する
	}
	
	private void updateRemoteView(){	// 独自アップデート関数
		// While the screen is off the loop keeps polling once a second without building any
		// bitmap.
		if(!screenOn) {	//画面offの時は描画せず待つ
			mhandler.postDelayed(mRunnable, 1000);	// 少し間を開けて呼び出す
			return;
		}
		//clock control: 分と時を角度に変換
		rightNow = Calendar.getInstance();
		// HOUR runs from 0 to 11, each hour is 30 degrees and each minute 6, so at 4:20 this gives
		// hour=120 and min=120.
		int min=rightNow.get(Calendar.MINUTE)*6,hour=rightNow.get(Calendar.HOUR)*30;
		Bitmap rmap;
		RemoteViews rview = new RemoteViews( getApplicationContext().getPackageName(), R.layout.mclock_widget);
		// state starts at 0, so the first frame shows the close picture, and after that the two
		// alternate on every call.
		if(state==1){
			// A new bitmap is drawn only when the angles differ from the last open frame or none
			// exists yet; otherwise the cached one is sent again.
			if(!sameM (hour,min,true) || last_open == null){
				openView.setProgress(hour, min);
				rmap = Bitmap.createBitmap(openView.getW(), openView.getH(), Bitmap.Config.ARGB_8888);
			    Canvas c = new Canvas(rmap);
			    openView.layout(0, 0, openView.getW(), openView.getH());
			    openView.draw(c);
			    last_open = rmap;
			    last_h_open = hour;
			    last_m_open = min;
			} 
			else rmap = last_open;
			
		    state=0;
		}else{
			if(!sameM (hour,min,false) || last_close == null){
				closeView.setProgress(hour, min);
				rmap = Bitmap.createBitmap(closeView.getW(), closeView.getH(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(rmap);
				closeView.layout(0, 0, closeView.getW(), closeView.getH());
				closeView.draw(c);
				last_close = rmap;
				last_h_close = hour;
				last_m_close = min;
			}
			else rmap = last_close;
			
			state=1;
		}
		// Both pictures go into the same ImageView of the widget layout.
		rview.setImageViewBitmap(R.id.imageView_open, rmap);
		aWM.updateAppWidget(wIDs, rview);
		mhandler.postDelayed(mRunnable, 1000);	// 少し間を開けて呼び出す
	}
	/**
	 * Returns whether h and m equal the cached angles for the chosen picture; on the first call,
	 * when the cached hour is below 0, it stores h and m and returns false, so the caller draws.
	 */
	private boolean sameM (int h, int m, boolean open){	//同じ時間のチェック
		boolean same = false;
		int h_c,m_c;
		if(open){
			h_c = last_h_open;m_c = last_m_open;	//各変数にコピー（コード短くするため）
		}else{
			h_c = last_h_close;m_c = last_m_close;
		}
		if(0 > h_c){
			h_c = h;m_c = m;
		}else if(h_c == h && m_c == m) same = true;
		
		if(open){
			last_h_open = h_c;last_m_open = m_c;
		}else{
			last_h_close= h_c;last_m_close = m_c;
		}
		return same;
	}
	
	public class ScreenReceiver extends BroadcastReceiver { // 画面ON,OFF管理
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	        	screenOn = false;
	        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	        	screenOn = true;
	        }
	    }
	}
}
