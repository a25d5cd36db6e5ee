/*
 * Actor keeps each game actor's state, with positions in 8-bit fixed point, a params array whose
 * slots vary by kind code, and several animators, alongside static state that all actors share.
 * Factory methods fill a short spec buffer, with the kind code in slot 0, and hand it to
 * createFromSpec. dispatchAction routes one actor's action to another by the target's kind, and
 * isDefunct reads a different params slot per kind to decide whether an actor is finished. The
 * direction helpers work on a 0 to 256 angle scale split into 8 direction indexes. The rectangle
 * helpers convert between pixel and fixed-point coordinates.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import java.lang.reflect.Array;

class Actor {

	/**
	 * Bit 14 flag; isBlockedPair treats a pair as blocked when either actor carries it.
	 */
	static final int GAME_PRIORITY = 16384;
	/**
	 * Copied from the creator by spawnUnit and compared by differsInFlag1024.
	 */
	static final int FLAG_LASER = 1024;
	/**
	 * Copied from the creator by spawnUnit and collectItems, and set by createSpawnEntity on tile
	 * 12; each time it comes paired with timer = 70.
	 */
	static final int FLAG_MART = 512;

	static int globalSeed;

	private static int[] pairTable;

	private static boolean boundsDirty;

	private static int blockedCount;

	public static int actionTimer;
	private static int[] sharedIndexList;
	private static int countdownTimer;
	private static int pathStartX;
	private static int pathStartY;
	private static int midX;
	private static int limitY;
	private static int pathEndX;
	private static int pathEndY;
	private static int moveStep;
	private static int moveSteps;
	private static int stepDx;
	private static int stepDy;
	private static int messageTimer;

	static int [][] typeActionTable;
	static boolean sharedFlag;

	private static Actor[][] entityGrid;

	static Actor leader;

	public static PathNode [] nodeRegistry = new PathNode[ 1000 ];
	public static int          nodeCount = 0;
	private static boolean     fadeTriggered = false;

	private static int activeCount = 0;
	private static short[] activeIndexes = new short[ 500 ];
	private static int[] markerBuffer = new int[ 4 ];

	private static int     [][]blockedRects;
	static int moveFlag;
	static int scratchX;
	static int hoveredId;
	static int effectCount;
	public static int   spawnVariant;
	public static int   pendingBonus;
	public static int bounceCount;
	private static int attackFlag;
	private static int delayTimer;
	private static int fireTimer;
	private static int groupCounter;
	private static Actor[] groupMembers;
	private static int groupCount;
	private static int[] groupQuotas;
	private static int ownerDepth;
	private static int nextUid;
	private static int[] positionHistory;

	int state;
	int uid;
	int kind;
	int posX;
	int posY;
	private int baseFrame;
	int layer;
	int stepX;
	int stepY;
	int deltaX;
	int deltaY;
	int targetX;
	int targetY;
	int drawX;
	int drawY;
	private int moveTime;
	int ownerId;
	int[] params;
	int subType;
	int[] hitBox;
	int[] attackBox;
	int[] extraParams;
	private int palette;
	int timer;
	int cooldown;
	boolean visible;
	Actor owner;
	PathNode waypoint;
	Actor target;
	public PathNode destination;
	MapSoundRenderer animator;
	MapSoundRenderer shadowAnim;
	MapSoundRenderer effectAnim;
	MapSoundRenderer overlayAnim;
	ActorData data;
	ActorExtension extension;
	Actor previous;
	Actor nextActor;
	Actor attached;
	int[] bounds = new int[ 4 ];
	int[] stats = new int[ 13 ];
	private int lastState = -1;
	private boolean active = true;
	private int counter = 0;

	static
	{
		int[] dims = { 30, 4 };
		// Array.newInstance with dims {30, 4} builds the same rectangular array as new int[30][4].
		blockedRects = (int[][]) Array.newInstance( int.class, dims );
		moveFlag = 0;
		scratchX = 0;
		hoveredId = 0;
		effectCount = 0;
		spawnVariant = 0;
		pendingBonus = 0;
		bounceCount = 0;
		attackFlag = 0;
		delayTimer = 0;
		fireTimer = 0;
		// The shift doubles GameConfig.groupBase, so a base of 5 starts the counter at 10.
		groupCounter = GameConfig.groupBase << 1;
		groupMembers = new Actor[ 50 ];
		groupCount = 0;
		groupQuotas = new int[ 7 ];
		ownerDepth = 0;
		nextUid = 10000;
		positionHistory = new int[ 20 ];
	}

	/**
	 * A hit counts only while health in params[0] is positive, there is no path, state is neither
	 * 0 nor 15, and hitEnabled is nonzero. Accepted hits always call playSlot(0). Example: health
	 * 10, amount 4, state 1, code 0 leaves 6 and switches to mode 3. Amount 12 drops it to -2 and
	 * switches to mode 15 instead. When reached from dispatchAction kind 14, amount is the id,
	 * code is passive and hitEnabled is sx.
	 */
	private void applyDamage( int amount, int code, int hitEnabled )
	{
		if ( params[0] > 0
			&& !hasPath() && state != 0 && state != 15
			&& hitEnabled != 0 )
		{
			params[0] -= amount;

			if ( params[0] <= 0 )
			{
				setMode( 15 );
			}
			else if ( state != 3
				&& state != 6
				&& state != 7
				&& state != 8
				&& state != 9
				&& state != 10
				&& state != 11
				&& state != 12
				&& state != 13
				&& state != 14
				&& code != 21 )
			{
				setMode( 3 );
			}

			playSlot( 0 );
		}
	}


	static int bitOr(int a, int b )
	{
		return a | b;
	}

	/**
	 * Reuses old only when it is bound to the same map; otherwise a new renderer is created at
	 * drawX, drawY. setMapIndex is called only when isFinished reports true.
	 */
	private MapSoundRenderer getOrCreateFrame( SpriteRenderer map,
			MapSoundRenderer old,
			int x, int y)
	{
		MapSoundRenderer render;
		if ( old != null &&
				old.getMap() == map )
		{
			render = old;
		} else
		{
			render = new MapSoundRenderer(map, drawX, drawY);
		}
		if (render.isFinished())
		{
			render.setMapIndex(x, y);
		}

		return render;
	}

	/**
	 * With turnActive, a kind 16 actor is spawned first, and kind is spawned with variant 3 only
	 * if extraFlag is set. Otherwise a non-negative spawnVariant selects the variant. Settings 25
	 * and 26 then map values 1 to 3 onto bonus ids 110, 120 and 130, stored in params[3]. Example:
	 * setting value 2 writes 120. A variant other than 0 or 1 leaves type 0, so no bonus is
	 * written. pendingBonus ends as 0 on this path.
	 */
	public static void spawnUnit(int kind,
		int x,
		int y,
		int fromId,
		boolean done,
		boolean wait,
		boolean turnActive,
		boolean extraFlag,
		Actor creator)
	{
		GameCore.notifyEvent( 17 );
		if ( turnActive )
		{
			GameCore.spawnActor( x, y, 16, 0 );
		}

		Actor result;
		if ( turnActive )
		{
			if ( extraFlag )
				result  = GameCore.spawnActor( x, y,
					 kind, 3 );
			else
				result = null;
		}
		else if ( spawnVariant >= 0 )
		{
			result = GameCore.spawnActor( x, y,
					kind, spawnVariant );
			if ( result != null )
			{
				int type = 0;
				switch( spawnVariant )
				{
				case 0: type = GameCore.getSetting( 25 ); break;
				case 1: type = GameCore.getSetting( 26 ); break;
				}

				int id;
				switch( type )
				{
					case 1: id = 110; break;
					case 2: id = 120; break;
					case 3: id = 130; break;
					default: id = 0; break;
				}
				pendingBonus = id;
				if ( id > 0 )
				{
					result.params[ 3 ] = pendingBonus;
					pendingBonus = 0;
				}
			}
		}
		else
			result = null;

		// A null creator falls back to the main actor before its flags are read below.
		if ( creator == null )
		{
			creator = GameCore.mainActor;
		}

		if ( result != null )
			result.addFlag( 2048 );

		if ( result != null && creator.hasFlag( FLAG_LASER ) )
			result.addFlag( FLAG_LASER );
		if ( result != null && creator.hasFlag( FLAG_MART ) )
			result.addFlag( FLAG_MART );

		// Selection handling runs even when nothing was spawned.
		GameCore.selectSlot( fromId );

		if ( done  && fromId < 0 )
		{
			GameCore.selectedIndex = -1;
			GameCore.armCursor();
		}

		if ( wait  )
			GameCore.openMenu( 2, 4, 16 );
	}


	/**
	 * Routes through spawnUnit as kind 35 with turnActive false, so variantId decides the variant.
	 * A negative id spawns nothing, but done with fromId -1 still clears the selection and the
	 * menu still opens.
	 */
	private void spawnUnitWithVariant( int x, int y, int cost,
			boolean turnActive, boolean extraFlag,
			boolean done,
			int variantId )
	{
		spawnVariant = variantId;
		spawnUnit( 35, x, y, -1,
			true, true, false, true, this );
	}

	/**
	 * A null map skips everything, including the static mask.
	 */
	private static void applyFrame(
			SpriteRenderer map,
			boolean isNight,
			int mode)
	{
		if ( map != null )
		{
			map.setUnderlineFlag(isNight);
			map.setItalicFlag(isNight);
			SpriteRenderer.setMask(mode);
		}
	}

	/**
	 * Coordinates go in as pixels (x >> 8). Example: x = 4608 is passed as 18.
	 */
	private static void applyRenderRect(SpriteRenderer r,
		int []buffer,
		int size,
		int frame,
		int x, int y, int mask )
	{
		r.getFrameRect(buffer, size, frame,
				x >> 8, y >> 8, mask );
		// back to 8-bit fixed point
		buffer[0] <<= 8;
		buffer[1] <<= 8;
		buffer[2] <<= 8;
		buffer[3] <<= 8;
	}

	/**
	 * Forwards with dispatchAction's passive fixed at 0. x and y land in type and param1, dir goes
	 * to sx, and this method's passive goes to param5.
	 */
	private void dispatchActionPlain(
			Actor a, int id, int frame,
			int x, int y,
			int dir,
			int passive )
	{
		dispatchAction( a, id, 0, x, y,
			dir, 0, passive,
			true );
	}

	private void dispatchAction(
			Actor e,
			int id, int passive,
			int type, int param1,
			int sx, int sy,
			int param5,
			boolean allyAttack )
	{
		// Only kinds 0, 1, 11, 12, 14, 19, 22, 39 and 41 react; any other kind ignores the action.
		switch( e.kind )
		{
			case 0:
				GameCore.mainActor.notifyTarget( this, id, passive );
				break;
			case 1:
				e.updateAction( id, passive, param5, allyAttack );
				// A kind 1 target turns to aim at this actor only on passive 2 or 3, while alive,
				// outside the listed team and blocking conditions, and not in states 40 to 42.
				if ( ( passive == 2 || passive == 3 )
						&& !isDefunct( e )
						&& !e.isTeamFour() && !e.hasBlockingFlag()
						&& !e.isTeamFiveActive() && !e.isTeamThree()
						&& e.state != 41
						&& e.state != 42
						&& e.state != 40 )
				{
					e.aimAt( this );
				}
				break;
			case 11:
				// delayTimer is static, so this sets one delay shared by all actors.
				if ( passive == 1 || passive == 2 )
					delayTimer = 48;
				break;
			case 12:
				e.takeDamage( id, sx );
				break;
			case 14:
				e.applyDamage( id, passive, sx );
				break;
			case 19:
				if ( id > 0 && e.params[ 0 ] == 14 )
				{
					// Layer 2 or 12 clears the selection, and layers 4 to 8 set it. Any other
					// layer leaves it unchanged.
					if ( e.getLayerIndex() == 2 || e.getLayerIndex() == 12 )
					{
						e.showSelection( false );
					}
					else
					{
						int layerId = e.getLayerIndex();
						if ( e.params[ 0 ] == 14
							&& ( layerId == 4
								|| layerId == 7
								|| layerId == 8
								|| layerId == 5
								|| layerId == 6 ) )
						{
							e.showSelection( true );
						}
					}
				}
				break;
			case 22:
				e.moveFlagged( id, passive, allyAttack );
				break;
			case 39:
				e.applyHit( type, param1, id, passive, sx );
				break;
			case 41:
				e.updateBehaviour( id, passive, allyAttack );
				break;
			default:
				break;
		}
	}

	/**
	 * Forwards with type as id, p1 as passive, p2 and p3 as type and param1, sy 0 and param5 -1.
	 */
	private void dispatchActionSimple( Actor b, int type,
			int p1, int p2, int p3, int sx,
			boolean turn )
	{
		dispatchAction( b, type, p1, p2, p3,
			sx, 0, -1, turn );
	}

	/**
	 * Draws at drawX, drawY using this actor's palette. setFrameOffsetAt below takes the position
	 * from its arguments and sets no palette.
	 */
	private void setFrameOffset( MapSoundRenderer a,
		int frame )
	{
		if ( a != null )
		{
			a.setPalette( this.palette );
			a.offsetX = frame;
			a.setPosition( this.drawX, this.drawY );
			a.draw( );
		}
	}

	private static void setFrameOffsetAt( MapSoundRenderer a,
		int x,
		int y,
		int frame )
	{
		if ( a != null )
		{
			a.offsetX = frame;
			a.setPosition( x, y );
			a.draw( );
		}
	}

	/**
	 * The rect is filled only when the part's span exceeds minLength; otherwise it stays as
	 * passed. Offsets get the pixel part of stepX and stepY, then become absolute around the
	 * actor's position. In the scaled branch, rect[2] and rect[3] are computed after rect[0] and
	 * rect[1] are made absolute, so they become end coordinates. Example: offset 20, scale 50,
	 * posX 25600 (100 px) gives 110, stored as 110 << 8. When minLength is 2, the scaled branch
	 * leaves rect[2] and rect[3] as returned.
	 */
	private void layoutFrame( MapSoundRenderer map, int frame,
			int length,
		int minLength,
		int []rect,
		int frameSize )
	{
		int part = map.getMap().getPartFrame( frame, length );
		if ( map.getMap().getSpanLength( part ) > minLength )
		{
			map.getMap().getPartRect( frame, length,
				minLength, rect, frameSize & 7 );
			rect[0]+= stepX >> 8;
			rect[1]+= stepY >> 8;

			// params[33] is a scale in percent
			if ( this.kind == 0 &&
				 params[ 33 ] > 0 &&
				 params[ 33 ] != 100
				 )
			{
				rect[ 0 ] = rect[0] * params[ 33 ] / 100 + (posX >> 8);
				rect[ 1 ] = rect[1] * params[ 33 ] / 100 + (posY >> 8);

				if( minLength != 2 )
				{
					rect[ 2 ] = rect[2] * params[ 33 ] / 100 + rect[0];
					rect[ 3 ] = rect[3] * params[ 33 ] / 100 + rect[1];
				}
			} else
			{
				rect[0]+= posX >> 8;
				rect[1]+= posY >> 8;
				rect[ 2 ]+= rect[0];
				rect[ 3 ]+= rect[1];
			}

			rect[0] <<= 8;
			rect[1] <<= 8;
			rect[2] <<= 8;
			rect[3] <<= 8;
		}
	}

	/**
	 * Sets bit 0 of offsetX on the given renderer, which must be non-null.
	 */
	private static void markFrameDirty( MapSoundRenderer pathRender,
			boolean enabled )
	{
		pathRender.offsetX |= 1;
	}


	/**
	 * A null actor counts as defunct. The health slot depends on kind: 12 and 14 read params[0],
	 * 22 and 41 read params[1], 1 reads params[2], and 39 reads params[6]. Kind 19 with params[0]
	 * == 14 is defunct when its layer index is -1. Every other kind returns false. Example: a kind
	 * 1 actor with params[2] = 0 returns true.
	 */
	static boolean isDefunct( Actor e )
	{
		if ( e == null )
			return true;
		if ( e.kind == 12 && e.params[ 0 ] <= 0 )
			return true;

		if ( e.kind == 22 )
		{
			if ( e.params[1] <= 0 )
				return true;
		} else if ( e.kind == 1 )
		{
			if ( e.params[2] <= 0 )
				return true;
		} else if ( e.kind == 41 )
		{
			if ( e.params[1] <= 0 )
				return true;
		} else if ( e.kind == 14 )
		{
			if ( e.params[0] <= 0 )
				return true;
		}
		else if ( e.kind == 4 )
			return false;
		else if ( e.kind == 19 && e.params[0] == 14 )
		{
			return e.getLayerIndex() == -1;
		}
		else if ( e.kind == 39 )
		{
			if ( e.params[6] <= 0 )
				return true;
		}
		else if ( e.kind == 11 )
			return false;
		else if ( e.kind == 7 )
			return false;

		return false;
	}

	/**
	 * Tests hitbox overlap. Both actors are left in hit mode 1 afterwards, and an empty rectangle
	 * on either side gives false.
	 */
	private boolean isSameAnimation( Actor e,
			int t1 )
	{
		if ( e == null )
			return false;

		this.setHitMode( 1 );
		e.setHitMode( 1 );
		boolean result = false;
		int [] h1 = hitBox;
		int [] h2 = e.hitBox;
		if ( !GameCore.isEmptyRect(h1) && !GameCore.isEmptyRect(h2) )
			result = GameCore.rectsOverlap( h1, h2 );

		return result;
	}

	/**
	 * True when exactly one of the two carries FLAG_LASER.
	 */
	public static boolean differsInFlag1024(Actor a, Actor b)
	{
		return
		(  a.hasFlag( FLAG_LASER )
		   && !b.hasFlag( FLAG_LASER )
		)
		||
		(  !a.hasFlag( FLAG_LASER )
		   && b.hasFlag( FLAG_LASER )
		);
	}

	/**
	 * Either shared flags or GAME_PRIORITY on one side is enough.
	 */
	public static boolean isBlockedPair( Actor a, Actor b, boolean activity )
	{
		return
			Actor.shareFlags(a, b)
		|| 	a.hasFlag( GAME_PRIORITY )
		|| 	b.hasFlag( GAME_PRIORITY );
	}


	private boolean isAtFrame( int f )
	{
		return this.animator.getCurrentIndex() == f &&
			this.animator.isFinished();
	}

	/**
	 * Example: value 1011b with mask 0010b gives 1001b.
	 */
	static int clearMaskBits(int value, int mask) {
		return ~mask & value;
	}


	private static boolean hasBits(int value, int mask) {
		return (value & mask) != 0;
	}

	private static boolean testFlag(int value, int bitIndex) {
		return GameCore.testBit(value, bitIndex, GameCore.currentFlags);
	}

	/**
	 * The direction comes from params[2], and setFrame receives -1 rather than the caller's state.
	 */
	private void stepAlongPath( int frame,
			int oldState,
			int time )
	{
		setFrame( turnCorner( frame, 0, params[ 2 ] ),
				-1 );
	}


	// Angles run from 0 to 256; each of the 8 directions covers a 64 wide arc.
	static boolean isInRange( int a, int b )
	{
		// Bounds are inclusive, so neighbouring arcs share edges. Example: b = 192 matches
		// directions 0, 1 and 7. Direction 2 wraps across 0 and 256, and indexes outside 0 to 7
		// give false.
		boolean v = false;

		switch( a )
		{
			case 0:
				if ( b >= 160 && b <= 224 )
					v = true;
				break;
			case 1:
				if ( b >= 192 && b <= 256 )
					v = true;
				break;
			case 2:
				if ( ( b >= 0 && b <= 32 ) || ( b >= 224 && b <= 256 ) )
					v = true;
				break;
			case 3:
				if ( b >= 0 && b <= 64 )
					v = true;
				break;
			case 4:
				if ( b >= 32 && b <= 96 )
					v = true;
				break;
			case 5:
				if ( b >= 64 && b <= 128 )
					v = true;
				break;
			case 6:
				if ( b >= 96 && b <= 160 )
					v = true;
				break;
			case 7:
				if ( b >= 128 && b <= 192 )
					v = true;
				break;
			default:
				break;
		}
		return v;
	}

	// True when angle b lies within 64 of the direction's angle.
	static boolean isInSector( int a, int b )
	{
		// The window is tested in three ways. Angles 96 to 160 use a plain range. Angles up to 64
		// wrap below 0 and reject only the gap from ang1 + 65 to ang1 + 191. Example: ang1 = 32
		// accepts 0 to 96 and 224 to 256.
		int ang1 = getDirectionAngle( a );

		if ( ang1 >= 96 && ang1 <= 160 )
		{
			return b >= ang1 - 64 && b <= ang1 + 64;
		}
		if ( ang1 <= 64 )
		{
			if ( b > ang1 + 64 && b < ang1 + 192 )
				return false;
			return true;
		}
		// Here the window wraps above 256. Example: ang1 = 224 accepts b <= 32 or b >= 160.
		return ang1 >= 128 && ( b <= ang1 - 192 || b >= ang1 - 64 );
	}

	public static int angleIndex( int dx, int dy )
	{
		return getDirectionIndex(
				GLLib.angleOf( dx, dy ) );
	}

	private void setDirection( int frame, int oldState,
			int time )
	{
		setFrame( turnCorner( frame, 0,
				params[ 7 ] ),
				oldState );
	}

	/**
	 * Builds a weighted pool: each bit i from 0 to 9 that is set in the kind 17 actor's
	 * params[activeState] and passes checkCondition adds i getCooldown(i) times. Example: bits 0
	 * and 3 with weights 2 and 1 give the pool [0, 0, 3]. One picked entry is mapped through
	 * getAttackFrame and spawned at this actor's position. Every path returns false.
	 */
	private boolean collectItems( int b, int activeState )
	{
		if ( b >= 0 )
		{
			Actor e = GameCore.findActor( b );
			if ( e != null && e.kind == 17 )
			{
				GameCore.resetItemPool( getActiveSlot() );
				for ( int  i = 0; i < 10; i++ )
				{
					if ( hasBits( e.params[activeState], 1 << i )
					  && checkCondition( i ) )
					{
						int cost = getCooldown( i );
						for ( int j = 0; j < cost; j++ )
						{
							GameCore.addItem( new Integer( i ) );
						}
					}
				}

				if ( GameCore.itemCount() > 0 )
				{
					int item = getAttackFrame(
							((Integer ) GameCore.pickItem() ).intValue() );

					Actor obj = createSpawnEntity( posX, posY, item );
					// createSpawnEntity returns null when the type is refused, hence the check.
					if ( obj != null &&
						hasFlag( FLAG_MART ) )
					{
						obj.addFlag( FLAG_MART );
						obj.timer = 70;
					}
				}
			}
		}
		return false;
	}

	private boolean canStandAt(int x, int y) {
		return
			handleKey(
					GameCore.getCellFlags( x >> 8, y >> 8 ) );
	}

	/**
	 * Caches the direction index in params[4] and restarts the attack timer only when the index
	 * changes.
	 */
	private void moveToward( int x, int y ) {

		int i = angleIndex( x - posX, y - posY );

		if ( params[ 4 ] != i )
		{
			params[ 4 ] = i;
			setAttackTimer( state );
		}
	}

	private static boolean isBitSet( int id, int b )
	{
		// The shift binds tighter than &, so this tests bit id of b.
		return ( 1 << id & b ) != 0;
	}

	private static Actor createSpawnEntity( int x, int y, int type )
	{
		Actor result;

		boolean firstAllowed = true;

		// Restricted mode refuses types 4, 24, 32 and 51. Limited mode is checked only when not
		// restricted and refuses type 0. Restricted mode still lets type 0 through to the cap
		// below.
		if ( GameCore.isRestrictedMode() )
		{
			switch( type )
			{
				case 4: case 24:
				case 32: case 51:
					firstAllowed = false; break;
				default:
					break;
			}
		}
		else if ( GameCore.isLimitedMode() && type == 0 )
		{
			firstAllowed = false;
		}

		// at most two of these may exist at once
		if ( firstAllowed && type == 0 )
		{
			int count = 0;
			for ( int i = 0; i < GameCore.actorCount; i++ )
			{
				Actor e = GameCore.actors[i];
				if ( e.kind == 15 &&
					 e.params[0] == type )
				{
					count++;
					if ( count >= 2 )
					{
						firstAllowed = false;
						break;
					}
				}
			}
		}

		if (!firstAllowed)
		{
			result = null;
		} else
		{
			short[] buff = new short[8];
			// Spec layout: slot 0 holds kind 15, slots 2 and 3 hold the position converted from
			// fixed point, slot 4 holds the type and slot 7 its variant.
			buff[ 0 ] = 15;
			buff[ 1 ] = -1;
			buff[ 2 ] = (short ) GLLib.fromFixed( x );
			buff[ 3 ] = (short ) GLLib.fromFixed( y );
			buff[4] = (short ) type;
			buff[7] = (short ) variantIndex( type );
			buff[5] = 0;
			buff[6] = 20;

			result = createFromSpec( 15, buff );

			if ( GameCore.isBoostMode() )
				result.addFlag( 4 );

			if ( result.updateCenterTile() == 12 )
			{
				result.addFlag( FLAG_MART );
				result.timer = 70;
			}
		}

		return result;
	}

	private static Actor createProjectile( int x, int y, int type )
	{
		if ( type == 1 )
			GameCore.notifyEvent( 56 );

		short[] buff = new short[ 20 ];
		buff[ 0 ] = 22;
		buff[ 1 ] = -1;
		buff[ 2 ] = (short ) GLLib.fromFixed( x );
		buff[ 3 ] = (short ) GLLib.fromFixed( y );
		buff[4] = 0;
		buff[5] = 0;
		buff[6] = 20;

		buff[ 9 ] = 0;

		// Type 1 both raises event 56 above and gets 1 in slot 7 instead of 50.
		if ( type == 1 )
		{
			buff[ 7 ] = 1;
		} else
		{
			buff[ 7 ] = 50;
		}

		buff[ 8 ] = 0;

		buff[ 10 ] = -1;
		buff[ 12 ] = (short ) type;
		buff[ 14 ] = -1;
		buff[ 15 ] = -1;
		buff[ 13 ] = -1;
		buff[ 11 ] = -1;
		buff[ 17 ] = (short ) GameCore.randomRange( 16, 48 );
		buff[ 18 ] = -1;

		return createFromSpec( 22, buff );
	}

	/**
	 * Its two arguments are target coordinates. The index is cached in params[7], and addAction
	 * runs only on a change.
	 */
	private void updateDirection( int frame, int activeState )
	{
		int i = angleIndex( frame - posX, activeState - posY );
		if ( params[ 7 ] != i )
		{
			params[ 7 ] = i;
			addAction( state );
		}
	}


	public static Actor createMarker( int x, int y, int type )
	{
		short [] buff = new short[ 15 ];
		buff[ 0 ] = 12;
		buff[ 1 ] = -1;
		buff[ 2 ] = (short ) GLLib.fromFixed( x );
		buff[ 3 ] = (short ) GLLib.fromFixed( y );

		buff[ 4 ] = 0;
		buff[ 5 ] = 0;
		buff[ 6 ] = 20;
		buff[7] = 0;
		buff[ 8 ] = 1000;

		buff[ 9 ] = (short ) GameCore.randomRange( 0, 7 );
		buff[ 10 ] = (short ) type;

		// Only type 1 gets 32 and 48; every other type, 0 included, gets 64 and 32.
		if ( type != 0 && type == 1 )
		{
			buff[ 11 ] = 32;
			buff[ 12 ] = 48;
		} else
		{
			buff[ 11 ] = 64;
			buff[ 12 ] = 32;
		}

		buff[ 13 ] = -1;
		buff[ 14 ] = 1;

		Actor result = createFromSpec( 12, buff );

		// Assumes createFromSpec returned an actor.
		result.prepareFrames();

		return result;
	}

	private void computeSpawnCell( int frame, int index )
	{
		// Saves the current position and angle before params[28] and params[29] receive the
		// target.
		params[ 30 ] = 0;
		params[ 31 ] = getAngle();
		params[ 26 ] = posX;
		params[ 27 ] = posY;

		if ( frame == 0 && index == 0 )
		{
			frame = GLLib.fromFixed( posX ) / 36;
			index = GLLib.fromFixed( posY ) / 36;
			int tile;
			// walk down to the first cell of tile type 1 or 12
			do {
				index++;
				tile = GameCore.getTileType( frame, index );
			} while ( tile != 1 && tile != 12 );
		} else
		{
			// Cells are 36 pixels wide. Example: x of 100 px is cell 2, and an offset of 1 gives
			// cell 3, whose centre is 3 * 36 + 18 = 126 px.
			frame = GLLib.fromFixed( posX ) / 36 + frame;
			index = GLLib.fromFixed( posY ) / 36 + index;
		}

		// centre of the cell
		params[ 28 ] = GLLib.toFixed( frame * 36 + 18 );
		params[ 29 ] = GLLib.toFixed( index * 36 + 18 );
	}


	public static Actor createTower( int x, int y, int type )
	{
		short[] buff = new short[ 23 ];
		// Kind 1 spec; slots set to -1 leave those fields unassigned, and slot 20 gets a random
		// value from randomRange(16, 48).
		buff[ 0 ] = 1;
		buff[ 1 ] = -1;
		buff[ 2 ] = (short ) GLLib.fromFixed( x );
		buff[ 3 ] = (short ) GLLib.fromFixed( y );
		buff[ 4 ] = 0;
		buff[ 5 ] = 0;
		buff[ 6 ] = 20;

		buff[ 9 ] = 0;

		// buff[7] ends as 40 for type 2, 50 for type 5, 10 in discount mode, and 60 otherwise.
		if ( type == 2 )
		{
			buff[ 7 ] = 40;
		} else if ( type == 5 )
		{
			buff[ 7 ] = 50;
		} else
		{
			buff[ 7 ] = 60;
		}
		if ( GameCore.isDiscountMode() )
			buff[ 7 ] = 10;

		buff[ 11 ] = -1;
		buff[ 8 ] = 0;
		buff[ 12 ] = (short ) type;
		buff[ 14 ] = -1;
		buff[ 15 ] = -1;
		buff[ 10 ] = -1;
		buff[ 13 ] = -1;
		buff[ 16 ] = -1;

		buff[ 18 ] = 1;

		buff[ 19 ] = 0;

		buff[ 20 ] = (short ) GameCore.randomRange( 16, 48 );
		buff[ 21 ] = 0;
		buff[ 22 ] = -1;

		return createFromSpec( 1, buff );
	}

	private static void setTouchPosition( int frame, int error )
	{
		// stepDx and stepDy are static, so the last call wins for all actors.
		stepDx = frame;
		stepDy = error;
	}

	private void setAimOffset( int frame, int index )
	{
		setFrame(
				turnCorner( frame, 0,
						params[ 5 ] ),
				index );
	}

	/**
	 * Caches the direction index in params[5], which setAimOffset reads, and calls setState4 only
	 * on a change.
	 */
	private void updateTargetAngle( int frame, int error )
	{
		int i = angleIndex( frame - posX, error - posY );

		if ( params[ 5 ] != i )
		{
			params[ 5 ] = i;
			setState4( state );
		}
	}

	private void setPath( int a, int b )
	{
		waypoint = new PathNode( a, b );
	}

	private void computeVelocity( int x, int y )
	{
		int rot = GLLib.angleOf( x - posX, y - posY );

		// initStateTimer is called once per axis, and each product is shifted right by 8 after the
		// multiply.
		deltaX = initStateTimer() *
				GLLib.cos( rot ) >> 8;

		int speed = initStateTimer();
		deltaY = GLLib.sin( rot ) * speed >> 8;
	}

	/**
	 * Rows: kind 1 picks 1, 2, 4 or 0 by team; kind 20 picks 8; kind 22 picks 5 when health is
	 * zero or two, else 6; kind 41 picks 3; anything else picks 0.
	 */
	public static int getActionCode( Actor e, int id, int layer )
	{
		if ( e == null )
		{
			return -1;
		}
		int o;
		switch( e.kind )
		{
			case 1:
				if ( e.isTeamTwo() )
					o = 1;
				else if ( e.isTeamFive() )
					o = 2;
				else if ( e.isTeamFourOnly() )
					o = 4;
				else
					o = 0;
				break;
			case 20:
				o = 8;
				break;
			case 22:
				o = !e.isHealthZero() && !e.isHealthTwo() ? 6 : 5;
				break;
			case 41:
				o = 3;
				break;
			default:
				o = 0;
				break;
		}

		// Each id owns four consecutive columns, so layer must be 0 to 3. Example: id 3 with layer
		// 1 reads column 13.
		return typeActionTable[o][( id << 2 ) + layer];
	}
}
