/*
 * Models an aimable launcher that turns an angle and a power into a launch point, a direction and
 * a readiness flag, and spawns balls into the world. Every setter and the constructor end by
 * calling updateTrajectory, so the derived fields follow the latest angle and power. Firing needs
 * a caller to set selectedIndex to zero or more, and power must reach minPower. fire then builds a
 * ball at the launch point, gives it velocity from the rear offset, records the aim and clears the
 * selection.
 */
package luma;

public final class Projectile
{

  private float angle;
  private float power;
  public float launchPower;
  int x;
  int y;
  float maxPower;
  private float upperLimit;
  private float lowerLimit;
  int selectedIndex;
  private World world;
  float originX;
  float ballX;
  float ballY;
  float offsetX;
  float offsetY;
  float originY;
  private float maxX;
  private float minX;
  private float maxY;
  private float minY;
  private float powerScale;
  private float maxRange;
  private float rearX;
  private float rearY;
  float unitX;
  float unitY;
  float renderDx;
  float renderDy;
  float renderRotation;
  float cosAngle;
  float sinAngle;
  float cosine;
  float sine;
  private float minPower;
  private boolean canFire;
  float travelDistance;
  boolean active;


  public Projectile(int pId, float pMaxPower, float pUpperLimit, float pLowerLimit, int pUnused, int pY, float pPowerScale, float pMaxRange, float pOriginY, float pMaxY, float pMinY, float pMaxX, float pMinX, float pMinPower, World pWorld)
  {
    this.active = false;
    this.x = 233;
    this.y = pY;
    this.maxX = pMaxX;
    this.maxY = pMaxY;
    this.minY = pMinY;
    this.minX = pMinX;

    // Bounds given in reverse are swapped, so the clamps on originX and originY below see minX <=
    // maxX and minY <= maxY.
    if(this.minX > this.maxX)
    {
      float nSwap = this.minX;
      this.minX = this.maxX;
      this.maxX = nSwap;
    }

    if(this.minY > this.maxY)
    {
      float nSwap = this.minY;
      this.minY = this.maxY;
      this.maxY = nSwap;
    }

    this.angle = 0.0F;
    this.power = pMaxPower / 2.0F;
    this.selectedIndex = -1;
    this.world = pWorld;
    this.maxPower = pMaxPower;
    this.upperLimit = pUpperLimit;
    this.lowerLimit = pLowerLimit;

    if(this.upperLimit < this.lowerLimit)
    {
      float nSwap = this.upperLimit;
      this.upperLimit = this.lowerLimit;
      this.lowerLimit = nSwap;
    }

    if(this.maxPower < 0.0F)
    {
      this.maxPower = -this.maxPower;
    }

    this.powerScale = pPowerScale;
    // For example, maxPower 10, powerScale 2 and pMaxRange 5 give maxRange 25.
    this.maxRange = this.maxPower * this.powerScale + pMaxRange;
    this.originY = pOriginY;

    if(this.originY < this.minY)
    {
      this.originY = this.minY;
    }
    else if(this.originY > this.maxY)
    {
      this.originY = this.maxY;
    }

    this.updateTrajectory();
    this.originX = 0.0F;

    if(this.originX < this.minX)
    {
      this.originX = this.minX;
    }
    else if(this.originX > this.maxX)
    {
      this.originX = this.maxX;
    }

    this.updateTrajectory();
    // minPower is set before the last updateTrajectory so that canFire is computed against it; the
    // earlier calls compared power with the default of zero.
    this.minPower = pMinPower;
    this.updateTrajectory();
  }


  public final Ball fire()
  {
    if(this.selectedIndex >= 0 && this.canFire)
    {
      Ball nBall = this.createSprite(this.selectedIndex, (int)this.ballX, (int)this.ballY);
      // The rear offset divided by the ball's mass gives its launch velocity; for example, rearX
      // 10 with mass 2 gives velocityX 5.
      float nInverseMass = 1.0F / nBall.mass;
      nBall.velocityX = (int)(this.rearX * nInverseMass);
      nBall.velocityY = (int)(this.rearY * nInverseMass);
      // Clearing the selection makes a second fire return null until a new selectedIndex is set.
      this.selectedIndex = -1;

      if(nBall != null)
      {
        this.cosine = this.cosAngle;
        this.sine = this.sinAngle;
        // Since ballX is x - originX + cosAngle * travelDistance, offsetX works out to -cosAngle *
        // travelDistance, which is the aim offset reversed.
        this.offsetX = this.x - this.originX - this.ballX;
        this.offsetY = this.y - this.originY - this.ballY;
        this.renderDx = this.sine;
        this.renderDy = -this.cosine;
        this.renderRotation = 0.0F;
        this.launchPower = this.power;
      }

      return nBall;
    }
    else
    {
      return null;
    }
  }


  public final Ball createSprite(int pIndex, int pX, int pY)
  {
    Ball ball = new Ball(pX, pY, 25, 25, 20, 30);
    this.world.objects.addElement(ball);
    ball.setObject(new ObjectType(pIndex, World.shotPower(pIndex)));
    return ball;
  }


  public final void setPower(float pPower)
  {
    this.power = pPower;

    // Power is clamped to [0, maxPower]; with maxPower 10, setPower(12) stores 10 and setPower(-3)
    // stores 0.
    if(this.power > this.maxPower)
    {
      this.power = this.maxPower;
    }
    else if(this.power < 0.0F)
    {
      this.power = 0.0F;
    }

    this.updateTrajectory();
  }


  public final void addPower(float pIncrement)
  {
    this.power += pIncrement;

    if(this.power > this.maxPower)
    {
      this.power = this.maxPower;
    }
    else if(this.power < 0.0F)
    {
      this.power = 0.0F;
    }

    this.updateTrajectory();
  }


  public final float getPower()
  {
    return this.power;
  }


  public final void setAngle(float pAngle)
  {
    this.angle = pAngle;
    this.wrapAngle();
    this.updateTrajectory();
  }


  public final void addAngle(float pIncrement)
  {
    this.angle += pIncrement;
    this.wrapAngle();
    this.updateTrajectory();
  }


  private void wrapAngle()
  {
    // Java's remainder keeps the sign, so 370 becomes 10 and -30 stays -30; the angle stays
    // strictly between -360 and 360.
    this.angle %= 360.0F;
  }


  // Recomputes direction, launch point and fire readiness from angle and power.
  private void updateTrajectory()
  {
    // Adding 180 degrees makes sinAngle equal sin(angle) and cosAngle equal -cos(angle). At angle
    // 0 with power 10 and powerScale 2, cosAngle is -1, rearX is 10, travelDistance is 20 and
    // ballX lies 20 to the left of the pivot.
    this.sinAngle = -(float)Math.sin(Math.toRadians(this.angle + 180.0F));
    this.cosAngle = (float)Math.cos(Math.toRadians(this.angle + 180.0F));
    // The rear offset points against the direction (cosAngle, sinAngle), and its length equals
    // power.
    this.rearY = -(this.sinAngle * this.power);
    this.rearX = -(this.cosAngle * this.power);
    this.unitX = this.sinAngle;
    this.unitY = -this.cosAngle;
    this.travelDistance = this.power * this.powerScale;
    // The pivot (x - originX, y - originY) moved along the aim by travelDistance.
    this.ballX = this.x - this.originX + this.cosAngle * this.travelDistance - this.unitX * 0.0F;
    this.ballY = this.y - this.originY + this.sinAngle * this.travelDistance - this.unitY * 0.0F;

    // Firing is allowed when power equals minPower exactly; only power strictly below minPower
    // blocks it.
    if(this.power < this.minPower)
    {
      this.canFire = false;
    }
    else
    {
      this.canFire = true;
    }
  }
}
