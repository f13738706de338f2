/*
 * Stores a start position, step and limit; isRunning stays true while the public count, which
 * starts at zero, remains below the limit.
 */
package luma;

public final class Counter
{

  private int limit;
  public int startX;
  public int startY;
  public int count;
  int step;


  public Counter(int pStartX, int pStartY, int pLimit, int pStep)
  {
    this.limit = pLimit;
    this.startX = pStartX;
    this.startY = pStartY;
    this.step = pStep;
  }


  public final boolean isRunning()
  {
    if(this.count < this.limit)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
