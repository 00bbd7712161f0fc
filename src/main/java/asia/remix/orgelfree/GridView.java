/*
 * A touch-driven piano-roll view whose 37 columns across the width are pitches and whose rows are
 * 100-tick steps stacked upward from the red play line at the bottom. It edits listScore, kept
 * sorted by lTick, and shares the scroll state with MainActivity through activity.lPast, the tick
 * of the bottom row, and activity.iSequence, an index into listScore that the scroll code moves to
 * the first score at or after lPast. onSizeChanged must run before any drawing or touch, since it
 * sets the row gap, row count and column positions the other methods divide by or index with. A
 * tap toggles a note and a vertical drag scrolls.
 */
package asia.remix.orgelfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GridView extends View {
	private final static String TAG = "GridView";
	/**
	 * Indexed by x*88/iWide, so its 88 entries split the width into fine slots, each mapped to one
	 * of the columns 0..36.
	 */
	private static final int[] iNMap = {
		0,0,0,1,1,2,2,3,3,4,
		4,4,5,5,5,6,6,7,7,8,
		8,9,9,10,10,11,11,11,12,12,
		12,13,13,14,14,15,15,16,16,16,
		17,17,17,18,18,19,19,20,20,21,
		21,22,22,23,23,23,24,24,24,25,
		25,26,26,27,27,28,28,28,29,29,
		29,30,30,31,31,32,32,33,33,34,
		34,35,35,35,36,36,36,36
	};
	/**
	 * Offset between column and pitch: pitch = column - iAjust, so column 0 is pitch 48, and pitch
	 * + iAjust gives the column back.
	 */
	public static final int iAjust = -48;// 調整値
	private float fDPI = 0f;
	private int iWide = 0;
	private int iHigh = 0;
	private int iYGap = 0;
	private int iTime = 0;
	private int iShift = 0;
    /**
     * X positions of the 37 vertical column lines, filled in onSizeChanged.
     */
    private int[] iNote = new int[37];
    /**
     * Set by any MOVE so that the following UP counts as a drag rather than a tap.
     */
    boolean bMove = false;
    int iX = 0;
    int iY = 0;
    int iXold = 0;
    int iYold = 0;
    int iXsum = 0;
    /**
     * Drag distance in pixels not yet turned into scroll steps; iXsum is only ever reset.
     */
    int iYsum = 0;

	//音符が存在するリスト
	public List<Score> listScore = new ArrayList<Score>();
	/**
	 * Resolved at construction by casting the context, so the view works only inside MainActivity;
	 * any other context throws ClassCastException.
	 */
	private MainActivity activity = (MainActivity) getContext();
	private Paint paintTime = new Paint();
	private Paint paintPlay;
	private Paint paintNote;

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintTime.setColor(Color.GRAY);
		paintTime.setStrokeWidth(1);
		paintPlay = new Paint();
		paintPlay.setColor(Color.RED);
		paintPlay.setStrokeWidth(2);
		paintNote = new Paint();
		paintNote.setColor(Color.RED);
		paintNote.setAntiAlias(true);
	}

	private int getPitch(float x) {
		// Example: iWide 440 and x 110 give slot 22, iNMap[22] is 9, so the pitch is 57.
		int iPitch=(int)((x * 22 * 4) / iWide);
		return iNMap[iPitch] - iAjust;
	}

	private int getTick(float y) {
		// iTime*iYGap plus iHigh%iYGap equals iHigh, so the reference point is half a row above
		// the bottom edge and row 0 is centred on the play line. Example: iHigh 1000 and iYGap 30
		// give 985, and y 950 gives (985-950)/30 = 1.
		int iTmp=iHigh%iYGap-iYGap/2;
		iTmp=iTime*iYGap+iTmp;
		iTmp=(int)((iTmp-y)/iYGap);
		return iTmp;
	}

    // 音符をトグルに(音符がカーソルあれば削除、無ければ追加)
	private void toggleNote(float x, float y) {
		int pitch = getPitch(x);//48-84

		//Y軸移動回数(100msec)
		int iIndex = getTick(y);
		//同じ位置の音符を探す
		long lBeat = activity.lPast + (100 * iIndex);
		int iSequence = activity.iSequence;
		Log.d(TAG,String.format("seq%d/音%d/%d+%dx100=%d:%d", iSequence,pitch,activity.lPast,iIndex,activity.lPast + 100 * iIndex,lBeat));
		// An empty list, or a tap later than every score, needs no search: appending keeps the
		// list sorted.
		if(listScore.size() == 0 || listScore.get(listScore.size() - 1).lTick < lBeat) {//後ろに追加
			Log.d(TAG,String.format("●末尾追加 %d/%d",iSequence,activity.iSequence));
			listScore.add(new Score(lBeat,pitch));
	        // pitch + iAjust turns the pitch back into its 0..36 column index.
	        activity.soundPoolPlay(activity.iNote[pitch + iAjust]);
	        activity.setPrefScore();
		} else {
			// From activity.iSequence on, a score of the same tick and pitch is removed; otherwise
			// the note is inserted before the first score at or after lBeat to keep the order.
			for(int iI = iSequence; iI < listScore.size(); iI++) {
				Score score = listScore.get(iI);
				if(score.lTick >= lBeat) {//現在位置より前なら無視
					if(score.lTick == lBeat && score.iPitch == pitch) {//同じ音符を発見
						Log.d(TAG,String.format("○%d",iI));
						listScore.remove(iI);
						// Keeps the shared index inside the shortened list; on an empty list it
						// becomes 0.
						if(activity.iSequence >= listScore.size()) activity.iSequence = Math.max(listScore.size() - 1, 0);
		    	        activity.setPrefScore();
		    	        break;//すぐに抜ける
					} else if(score.lTick > lBeat || !hasNote(iI, lBeat, pitch)) {//同じ位置には無いが近くにある
						Log.d(TAG,String.format("●%d",iI));
						listScore.add(iI, new Score(lBeat, pitch));
				        activity.soundPoolPlay(activity.iNote[pitch + iAjust]);
				        activity.setPrefScore();
						break;//すぐに抜ける
					}
				}
			}
		}
		invalidate();
	}

	// Whether a score of this tick and pitch stands at iFrom or among the scores of that tick after it.
	private boolean hasNote(int iFrom, long lBeat, int pitch) {
		// Relies on listScore being sorted, so scores with equal ticks stand next to each other.
		for(int iI = iFrom; iI < listScore.size() && listScore.get(iI).lTick == lBeat; iI++) {
			if(listScore.get(iI).iPitch == pitch) return true;
		}
		return false;
	}

	// 大きさが変更されたとき
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fDPI = getResources().getDisplayMetrics().density;
		// Row height is 15 dp in pixels; iShift is half of one 1/22 width step.
		iYGap = (int)(fDPI * 15.0);

		iWide = w;
		iHigh = h;
		iShift = iWide / 44;
		iTime = iHigh / iYGap;
		Log.d(TAG,String.format("★★★onSizeChanged()%d/%d",iWide,iHigh));
		Log.d(TAG,String.format("★★★%f/%d/%d",fDPI,iYGap,iTime));
		// Each column line sits on a 1/22 boundary or half a step past it. Example: iWide 440
		// gives iShift 10, so iNote[0] is 10, iNote[1] 20 and iNote[2] 30.
		iNote[0] = iWide * 0 / 22 + iShift;
		iNote[1] = iWide * 1 / 22;
		iNote[2] = iWide * 1 / 22 + iShift;
		iNote[3] = iWide * 2 / 22;
		iNote[4] = iWide * 2 / 22 + iShift;
		iNote[5] = iWide * 3 / 22 + iShift;
		iNote[6] = iWide * 4 / 22;
		iNote[7] = iWide * 4 / 22 + iShift;
		iNote[8] = iWide * 5 / 22;
		iNote[9] = iWide * 5 / 22 + iShift;
		iNote[10] = iWide * 6 / 22;
		iNote[11] = iWide * 6 / 22 + iShift;
		iNote[12] = iWide * 7 / 22 + iShift;
		iNote[13] = iWide * 8 / 22;
		iNote[14] = iWide * 8 / 22 + iShift;
		iNote[15] = iWide * 9 / 22;
		iNote[16] = iWide * 9 / 22 + iShift;
		iNote[17] = iWide * 10 / 22 + iShift;
		iNote[18] = iWide * 11 / 22;
		iNote[19] = iWide * 11 / 22 + iShift;
		iNote[20] = iWide * 12 / 22;
		iNote[21] = iWide * 12 / 22 + iShift;
		iNote[22] = iWide * 13 / 22;
		iNote[23] = iWide * 13 / 22 + iShift;
		iNote[24] = iWide * 14 / 22 + iShift;
		iNote[25] = iWide * 15 / 22;
		iNote[26] = iWide * 15 / 22 + iShift;
		iNote[27] = iWide * 16 / 22;
		iNote[28] = iWide * 16 / 22 + iShift;
		iNote[29] = iWide * 17 / 22 + iShift;
		iNote[30] = iWide * 18 / 22;
		iNote[31] = iWide * 18 / 22 + iShift;
		iNote[32] = iWide * 19 / 22;
		iNote[33] = iWide * 19 / 22 + iShift;
		iNote[34] = iWide * 20 / 22;
		iNote[35] = iWide * 20 / 22 + iShift;
		iNote[36] = iShift + iWide * 21 / 22;
	};


	//●再描画
	protected void onDraw(Canvas canvas) {
		Log.d(TAG,"★onDraw()");
		activity.indicateSubtitle();
// 背景色
		canvas.drawColor(Color.argb(255, 255, 255, 255));
//格子状のグリッドを書く
		drawGrid(canvas);
	};

	public boolean onTouchEvent(MotionEvent event) {
		String strMsg = "";
		switch(event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			strMsg = "★onTouchEvent()ACTION_CANCEL";
			bMove = false;
			iXsum = 0;
			iYsum = 0;
			break;
		case MotionEvent.ACTION_DOWN:
			strMsg = "★onTouchEvent()ACTION_DOWN";
			// Only the start point is recorded here; bMove is cleared by UP or CANCEL.
			iXold = (int)event.getX();
			iYold = (int)event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			bMove = true;
			iX = (int)event.getX();
			iY = (int)event.getY();
			// A positive sum means the finger moved down the screen, a negative one up.
			iYsum += iY - iYold;
			if( -iYGap > iYsum ) {
				//Y軸下方向に移動
				iYsum = -(Math.abs( iYsum ) % iYGap);
				int iSequence;
				if(activity.lPast > 100) {
					activity.lPast -= 100;
				} else {
					activity.lPast = 0;
				}
				iSequence = activity.iSequence;
				// Walks back past scores later than the new lPast, then forward to the first score
				// at or after it; if none is found the index stays as it was.
				while(iSequence > 0 && listScore.get(iSequence).lTick > activity.lPast) {
					iSequence--;
				}
				while(listScore.size() > iSequence) {
					if(listScore.get(iSequence).lTick >= activity.lPast) {
						activity.iSequence = iSequence;
						Log.d(TAG, String.format("▲%d/%d/%d", iSequence, listScore.get(iSequence).lTick, activity.lPast));
						break;
					}
					iSequence++;
				}
				invalidate();
			} else if( iYGap < iYsum ) {
				//Y軸上方向に移動
				iYsum = iYsum % iYGap;
				int iSequence  = activity.iSequence;
				// While a later score exists, step forward 100 ticks and resync the index.
				if(listScore.size() - 1 > iSequence) {
					activity.lPast += 100;
					while(listScore.size() > iSequence) {
						if(listScore.get(iSequence).lTick >= activity.lPast) {
							activity.iSequence = iSequence;
							Log.d(TAG, String.format("▼%d/%d/%d", iSequence, listScore.get(iSequence).lTick, activity.lPast));
							break;
						}
						iSequence++;
					}
				} else {
					// At the last score, lPast advances only while that score is still ahead, so
					// scrolling stops on it: tick 500 with lPast 400 moves lPast to 500, then it
					// stays.
					if(listScore.size() > activity.iSequence && listScore.get(activity.iSequence).lTick > activity.lPast) activity.lPast += 100;
					iSequence = activity.iSequence;
					while(listScore.size() > iSequence) {
						if(listScore.get(iSequence).lTick >= activity.lPast) {
							activity.iSequence = iSequence;
							Log.d(TAG, String.format("▽%d/%d/%d", iSequence, listScore.get(iSequence).lTick, activity.lPast));
							break;
						}
						iSequence++;
					}
				}
				invalidate();
			}
			iXold = iX;
			iYold = iY;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			strMsg = "★onTouchEvent()ACTION_OUTSIDE";
			break;
		case MotionEvent.ACTION_UP:
			strMsg = "★onTouchEvent()ACTION_UP";
			if(bMove) {
				bMove = false;
			} else {
				//●音符の追加(座標をピッチ、ティックに変換)
				toggleNote(event.getX(),event.getY());
			}
			iXsum = 0;
			iYsum = 0;
			break;
		default:
			strMsg = "★onTouchEvent()--";
			break;
		}
		// 移動中はログを出さない
		if(strMsg.length() > 0) Log.d(TAG,strMsg);
		// Consuming every event keeps MOVE and UP coming to this view after DOWN.
		return true;
	}

// 横罫線と音符円を書く
	private void drawGrid(Canvas canvas) {
//再生位置の線
		canvas.drawLine(0, iHigh - iYGap, iWide, iHigh - iYGap, paintPlay);
//画面行ループ
		for(int i = 1; i < iTime; i++) {
			// Row i lies at iHigh - (i+1)*iYGap, the same height its notes use; row 0 is the red
			// play line.
			canvas.drawLine(0, -i * iYGap - iYGap + iHigh, iWide, -i * iYGap - iYGap + iHigh, paintTime);
		}
//鍵盤行ループ(縦罫線)
		for(int j = 0; j < 37; j++) {
			canvas.drawLine(iNote[j],0,iNote[j],iHigh,paintTime);
		}
//音符を描く
		if( listScore.size() > 0 ) {
			//一番後ろの同じ値の最初
			int iSequence = activity.iSequence;
			long lTick = listScore.get(iSequence).lTick;
			// Steps back to the first score of the current tick so that every note sharing it is
			// drawn.
			while(iSequence > 0 && listScore.get(iSequence - 1).lTick == lTick) {
				iSequence--;
			}
			//画面行ループ
			for(int i = 0; i < iTime; i++) {
			long lBeat = activity.lPast + i * 100L;
			while(listScore.size() > iSequence) {
					Score score = listScore.get(iSequence);
					// Each row draws every remaining score whose tick is at most its beat, so a
					// tick between rows shows on the next row up. Example: lPast 200 with ticks
					// 200, 250 and 300 puts 200 on row 0, and 250 and 300 on row 1.
					if(score.lTick > lBeat) break;
					int iPitch = score.iPitch + iAjust;
	                canvas.drawCircle(iNote[iPitch], -i * iYGap - iYGap + iHigh, (int)(fDPI * 5.0f), paintNote);
					iSequence++;
				}
			}
		}
	}
}
