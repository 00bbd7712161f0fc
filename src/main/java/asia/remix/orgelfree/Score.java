/*
 * One note of the score: its tick time and its pitch.
 */
package asia.remix.orgelfree;

//譜面の構造体
public class Score {
	public Score(long lTick, int iPitch) {
		this.lTick = lTick;
		this.iPitch = iPitch;
	}
	long lTick; //時間 
	int iPitch; //音階
}
