/*
 * Projectiles in battle. create builds one of three kinds, sets its start and velocity, and
 * appends it to GameState.projectiles. After that, update is called once per frame: it adds offset
 * to velocity and velocity to position, and returns true when the projectile should be removed.
 * Kind 0 flies straight, kind 1 arcs to the ground and spawns a kind 2 on a hit, and kind 2 stays
 * still until its delay runs out. After readState, updateTarget must run to relink source and
 * target by serial.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import core.GameState;
import ralrarex.android.math.vector.Point;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.util.StreamUtil;

//弹丸
public final class Projectile 
{
	private static final int SHOT_HIT = 0;
	/**
	 * startHeights is indexed by facing (starting height for kind 0); hitBoxRows by kind
	 * (hit-box row); frameLimits by kind (frame limit). Kinds run 0 to 2.
	 */
	private static int[] startHeights = {4, 12, 12, 4};
	private static int[] hitBoxRows = {8, 9, 9};
	private static int[] frameLimits = {100, 100, 100};

	/**
	 * Scratch buffers shared by every projectile; their contents only hold within a single draw,
	 * update or spawnEffect call.
	 */
	private static int[] hitPos = new int[2];
	private static int[] screenPos = new int[2];
	private static int[] screenPos2 = new int[2];

	private static Point sharedPoint = new Point();
	private static Point sharedPoint2 = new Point();

	//弹丸类型
	private int kind;
	public int x;
	public int y;
	
	private int frames;
	private int colorIndex;
	private int delay;
	private int extra;//弹丸额外参数
	//弹丸来源troop
	private Unit source;
	//弹丸目标troop
	private Unit target;
	//弹丸来源troop编号
	private int sourceId;
	//弹丸目标troop编号
	private int targetId;
	private Point position;
	private Point velocity;
	private Point offset;
	private int[] angles;
	private GameState gameState;
	private Battle battle;

	public static Projectile create(int projType, Unit srcUnit, Unit dstUnit) 
	{
		return create(projType, srcUnit, dstUnit, 0);
	}

	public static Projectile launch(int projType, Unit srcUnit, Unit dstUnit) 
	{
		return create(projType, srcUnit, dstUnit);
	}
	
	/**
	 * delay is stored only for kind 2; kinds 0 and 1 keep the field's default 0.
	 */
	private static Projectile create(int projType, Unit srcUnit, Unit dstUnit, int delay) 
	{
		Projectile proj = new Projectile();
		proj.kind = projType;
		proj.source = srcUnit;
		proj.target = dstUnit;
		
		float xdiff;
		float zdiff;
		
		// Kind 0 starts at the source's x and z, at a height chosen by facing, with horizontal
		// speed 17 toward the target. A 30 by 40 offset (distance 50) gives velocity 10.2, 0,
		// 13.6, and offset stays zero so the path is straight.
		if (projType == SHOT_HIT) 
		{
			proj.position.x = (srcUnit.position.x);
			proj.position.y = (startHeights[srcUnit.facing]);
			proj.position.z = (srcUnit.position.z);
			proj.colorIndex = (srcUnit.facing);
			xdiff = (dstUnit.position.x - srcUnit.position.x);
			zdiff = (dstUnit.position.z - srcUnit.position.z);
			float distance =  (float) Math.sqrt((xdiff * xdiff) + (zdiff * zdiff));
			
			proj.offset.set(0, 0, 0);
			proj.velocity.x = 17 * xdiff / distance;
			proj.velocity.y = 0;
			proj.velocity.z = 17 * zdiff / distance;
		} 
		else if (projType == 1) 
		{
			proj.position.x = (srcUnit.position.x);
			proj.position.y = (10.0f);
			proj.position.z = (srcUnit.position.z);
			proj.colorIndex = (srcUnit.facing);
			xdiff = (dstUnit.position.x - srcUnit.position.x);
			zdiff = (dstUnit.position.z - srcUnit.position.z);
			float distance =  (float) Math.sqrt((xdiff * xdiff) + (zdiff * zdiff));
			
			proj.offset.set(0, 0, 0);
			proj.velocity.x = 10 * xdiff / distance;
			proj.velocity.z = 10 * zdiff / distance;
			
			//计算出运行的步数
			int steps = GameState.limit((int) (distance / 10), 4);
			// Kind 1 moves at horizontal speed 10. distance/10, limited by GameState.limit with 4,
			// then plus 4 and halved, goes to MathUtil with 30 to set the starting vertical speed
			// and the per-frame vertical change.
			proj.velocity.y = MathUtil.initialVelocity(30, (steps + 4) / 2);
			proj.offset.y = MathUtil.acceleration(30, (steps + 4) / 2);
		}
		else if (projType == 2)
		{
			// For kind 2, delay holds a frame delay: update applies the hit with value x once
			// frames reaches it.
			proj.delay = delay;
		}
		
		GameState.getInstance().projectiles.addElement(proj);
		
		return proj;
	}

	public Projectile() 
	{
		gameState = GameState.getInstance();
		battle = Battle.getInstance();
		position = new Point();
		velocity = new Point();
		offset = new Point();
		angles = new int[2];
	}
	//检查弹丸是否与敌方单位相撞
	private boolean tryHit() 
	{
		// The hit box row comes from hitBoxRows[kind]; each enemy's row from its direction4 + 3.
		int[] hitBox = battle.getHitBox(0, hitBoxRows[kind]);
		for (int j = 0; j < gameState.enemies.size(); j++) 
		{
			Unit unit1 = (Unit) gameState.enemies.elementAt(j);
			int[] enemyBox = battle.getHitBox(1, unit1.direction4 + 3);
			// Boxes are compared in the x-z plane; enemies are tested in list order, and the first
			// overlap ends the check.
			if (MathUtil.rectsOverlap(this.position.x + hitBox[0], this.position.z +  hitBox[1], hitBox[2], hitBox[3], unit1.position.x + enemyBox[0], unit1.position.z + enemyBox[1], enemyBox[2], enemyBox[3])) 
			{
				if (kind == SHOT_HIT) 
				{
					//有弹丸撞上了troop
					int damage = Unit.computeDamage(this.source, unit1);
					Unit.resolveHit(this.source, unit1, damage);
					
					// The damage position is taken midway between shot and enemy at height 15.
					Unit.cursorPoint.set((this.position.x + unit1.position.x) / 2, 15, (this.position.z + unit1.position.z) / 2);
					CameraView.isoToScreen(Unit.cursorPoint, Unit.cursorOffset);
					
					Battle.placeTowards(this.position, unit1.position, unit1);
					return true;
				} 
				else if (kind == 1) 
				{
					// For kind 1, x picks the effect and y becomes the value of the follow-up kind
					// 2 hit. Types 4 to 6 take column 4 of the first row of eventScripts[type], 7
					// to 9 sum column 4 over eventScripts[type - 3], and other types give 0. That
					// amount is the kind 2 delay; rows holding 3 and 5 give 8 frames.
					int type = x;
					int amount = 0;
					if ((type == 4) || (type == 5) || (type == 6)) 
					{
						amount = Unit.eventScripts[type][0][4];
					} 
					else if ((type == 7) || (type == 8) || (type == 9)) 
					{
						int[][] script = Unit.eventScripts[type - 3];
						for (int i = 0; i < script.length; i++) 
						{
							amount += script[i][4];
						}
					}
					Unit.cursorPoint.set((this.position.x + unit1.position.x) / 2, 0, (this.position.z + unit1.position.z) / 2);
					CameraView.isoToScreen(Unit.cursorPoint, Unit.cursorOffset);
					unit1.addEffect(type, Unit.cursorOffset[0], Unit.cursorOffset[1]);
					
					create(2, this.source, unit1, amount).x = this.y;
					
					return true;
				}
			}
		}
		return false;
	}

	//读档后根据编号恢复来源和目标
	public final void updateTarget() {
		// Sources are looked up among allies and targets among enemies. Id -1 or no matching
		// serial leaves the field null, and update then ends the projectile at once.
		source = null;
		if (sourceId != -1) {
			for (int i = 0; i < gameState.allies.size(); i++) {
				Unit unit = (Unit) gameState.allies.elementAt(i);
				if (unit.serial == sourceId) {
					source = unit;
					break;
				}
			}
		}
		target = null;
		if (targetId != -1) {
			for (int i = 0; i < gameState.enemies.size(); i++) {
				Unit unit = (Unit) gameState.enemies.elementAt(i);
				if (unit.serial == targetId) {
					target = unit;
					break;
				}
			}
		}
	}

	/**
	 * Reads fields in exactly writeState's order. Until updateTarget runs, source and target stay
	 * null.
	 */
	public final void readState(InputStream in) 
	{
		this.kind = (StreamUtil.readShort(in));
		position = StreamUtil.readPoint(in);
		sourceId = StreamUtil.readShort(in);
		targetId = StreamUtil.readShort(in);
		velocity = StreamUtil.readPoint(in);
		offset = StreamUtil.readPoint(in);
		for (int i = 0; i < angles.length; i++) 
		{
			angles[i] = StreamUtil.readShort(in);
		}
		colorIndex = StreamUtil.readShort(in);
		delay = StreamUtil.readShort(in);
		x = StreamUtil.readInt(in);
		y = StreamUtil.readInt(in);
		extra = StreamUtil.readShort(in);
		frames = StreamUtil.readInt(in);
		return;
	}
	
	public final void writeState(OutputStream out) throws IOException 
	{
		StreamUtil.writeShort(out, (short) kind);
		StreamUtil.writePoint(out, position);
		// Units are stored by level, -1 when absent; kind, ids, angles, colour, delay and extra
		// are cut to 16 bits.
		if (source != null) {
			// The value written is the unit's serial, which updateTarget matches after loading.
			StreamUtil.writeShort(out, (short) source.serial);
		} else {
			StreamUtil.writeShort(out, (short) -1);
		}
		if (target != null) {
			StreamUtil.writeShort(out, (short) target.serial);
		} else {
			StreamUtil.writeShort(out, (short) -1);
		}
		StreamUtil.writePoint(out, velocity);
		StreamUtil.writePoint(out, offset);
		for (int i = 0; i < angles.length; i++) {
			StreamUtil.writeShort(out, (short) angles[i]);
		}
		StreamUtil.writeShort(out, (short) colorIndex);
		StreamUtil.writeShort(out, (short) delay);
		StreamUtil.writeInt(out, x);
		StreamUtil.writeInt(out, y);
		StreamUtil.writeShort(out, (short) extra);
		StreamUtil.writeInt(out, frames);
		return;
	}
	
	public final void draw(GraphicsCanvas canvas) {
		CameraView.isoToTileIndex(position, screenPos);
		// Only kind 0 is drawn: a line from the shot back 30 units against its horizontal heading,
		// then the sprite at colorIndex + 4.
		if (kind == SHOT_HIT) {
			sharedPoint.set(position);
			float norm = (float) Math.sqrt(velocity.x * velocity.x + velocity.z
					* velocity.z);
			sharedPoint.x += -30 * velocity.x / norm;
			sharedPoint.z += -30 * velocity.z / norm;
			CameraView.isoToTileIndex(sharedPoint, screenPos2);
			canvas.setColor(GraphicsCanvas.rgb(78, 29, 0));
			canvas.drawLine(screenPos[0], screenPos[1], screenPos2[0], screenPos2[1]);
			GameState.drawImage(canvas, screenPos[0], screenPos[1],
					gameState.sprites.sprites[colorIndex + 4],
					gameState.sprites.images[2], 3);
		}
	}
	
	//更新弹丸位置并进行碰撞判断，返回true表示弹丸结束
	public final boolean update() 
	{
		boolean updated = true;
		// A projectile whose source or target is null ends without moving.
		if ((source == null) || (target == null)) 
		{
			return updated;
		}
		
		velocity.add(offset);
		position.add(velocity);
		if ((kind == SHOT_HIT) && tryHit()) 
		{
			return updated;
		}
		
		if (kind == 1) 
		{
			// Kind 1 ends when it drops below ground: it is clamped to height 0 and either hits an
			// enemy there or shows effect 22 at the landing spot.
			if (position.y < 0) 
			{
				position.y = (0);
				if (!tryHit()) {
					CameraView.isoToScreen(position, hitPos);
					gameState.showEffect(22, hitPos[0], hitPos[1]);
				}
				return updated;
			}
		} 
		else if ((kind == 2) && (frames >= delay)) 
		{
			// x is applied through resolveHit. With delay 3 this happens on the fourth update,
			// since frames counts 0, 1 and 2 first.
			Unit.resolveHit(source, target, x);
			
			return updated;
		}
		if ((kind == SHOT_HIT) && (position.y < 0)) 
		{
			return updated;
		}
		frames++;
		
		// Otherwise the projectile ends after frameLimits[kind] frames, 100 for every kind.
		if (frames < frameLimits[kind]) 
		{
			updated = false;
		}
		return updated;
	}
	//动画的生成
	public final void spawnEffect() 
	{
		CameraView.isoToTileIndex(position, screenPos);
		if (kind == SHOT_HIT) 
		{
			// A kind 0 sprite is queued only from its fifth frame on.
			if (frames >= 5) 
			{
				int projIndex = gameState.projectiles.indexOf(this);
				gameState.addSprite(11, projIndex, screenPos[1], 2, ((colorIndex) + 4), 3, screenPos[0], screenPos[1], 0);
			}
		} 
		else if (kind == 1) 
		{
			// Only x and z are copied, and sharedPoint2.y is never assigned here, so this sprite
			// ignores the arc's height.
			sharedPoint2.x = (position.x);
			sharedPoint2.z = (position.z);
			
			CameraView.isoToTileIndex(sharedPoint2, screenPos2);
			gameState.addSprite(6, 0, screenPos2[1], 3, 0x19, kind, screenPos2[0], screenPos2[1], 0);
			// The frame alternates every two updates: frames 0 and 1 use effectGroup(x)*2, frames
			// 2 and 3 add 1.
			int animType = Unit.effectGroup(this.x) * 2 + (frames % 4) / 2;
			gameState.addSprite(6, 0, screenPos2[1], 45, 0x34, animType,
					screenPos[0], screenPos[1], 0);
		}
	}
}
