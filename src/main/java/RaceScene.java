/*
 * Runs a tennis match against a computer player, or a solo practice mode in which balls fired from
 * a sliding target must be returned to the target's half, drawn on a view centred on screen point
 * (64,64). tick() calls update(), which runs the scoring state machine (updateMatch or
 * updateTraining), moves the camera, applies human keys or playComputer to each Car, runs
 * Car.update and animateCar, advances sprite animation, steps each Opponent ball and drives the
 * banner labels. paint() calls render(), which projects world points and places and draws the
 * sprites. Ball physics and shots report through the events table: a flag set during one update is
 * read by the next update's logic and then cleared. World positions are integers with the net at z
 * 0 and the two halves at positive and negative z, and start() must run before tick or paint
 * because loadGame builds every sprite, both cars and the balls.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class RaceScene {

	/**
	 * Filled in loadGame from a table whose two dimensions are packed into one value; a row is an
	 * animation index picked by animateCar or startSwing, the column is the Car's side, and the
	 * byte is the sprite frame to play.
	 */
	byte[][] animTable;
	/**
	 * Game or set score text for showScore: init puts the 0x86 glyph at index 2 and showScore
	 * writes the two counts at 0 and 4.
	 */
	StringBuffer hudText;
	/**
	 * One-glyph buffers used by showGameScore for the server's points, the 0x86 separator in
	 * dashText and the receiver's points.
	 */
	StringBuffer serverText;
	StringBuffer dashText;
	StringBuffer receiverText;
	/**
	 * Counts sub-steps inside the current display phase (showPointWon, showScore, showFinal);
	 * setNextState and resetCars zero it when several phases begin.
	 */
	int stepCount;
	int blinkTimer;
	/**
	 * State of updateMatch or updateTraining; it changes only through setNextState or
	 * setIdleState, which map the request code held in nextState.
	 */
	byte phase;
	boolean tiebreak;
	int keyBits;
	/**
	 * Serve faults in the current point; a second one loses the point, and awardPoint clears the
	 * count.
	 */
	byte faults;
	boolean serving;
	byte lastEnd;
	/**
	 * Request code read by setNextState; each logic pass starts it at 0, which maps to no phase
	 * change.
	 */
	byte nextState;
	/**
	 * Index into labelIds (0 or 2) of the score label that showPointWon blinks.
	 */
	int winnerLabel;
	/**
	 * Shot events since the point started; the serve makes it 1, so 1 means the ball in flight is
	 * the serve and the receiver is returning it.
	 */
	int shotCount;
	/**
	 * Two slots, filled up to ballCount by init: one ball in a match, two that training alternates
	 * between.
	 */
	Opponent[] balls = new Opponent[2];
	public int offsetX;
	public int offsetY;
	Image courtImage;
	int courtX;
	int courtY;
	int camShiftX;
	int camShiftY;
	int targetCamX;
	int targetCamY;
	public int targetSprite;
	/**
	 * Training target position in the five-int point layout used throughout: world x, y, z, then
	 * screen x and y written by project.
	 */
	public int[] targetPos = new int[5];
	public int spawnTimer;
	public int spawnDelay;
	/**
	 * Targets left before spawnDelay drops by one frame.
	 */
	public int ballsToSpeedUp;
	boolean swayDir;
	boolean launchPending;
	int activeIndex;
	/**
	 * Six event slots: [i][0] enables the event and [i][1] marks it fired since the last logic
	 * pass; the code fires 0 on a bounce, 3 on a net contact, 4 when the ball leaves the world
	 * limits and 5 when a shot or serve is struck.
	 */
	boolean[][] events = new boolean[6][2];
	boolean rallyActive;
	/**
	 * Shared shot target: computeTargets and aimShot write x and z, and serveBall and hitBall pass
	 * it to Opponent.launch.
	 */
	static int[] aimPoint = new int[5];
	int[] scratch = new int[5];
	/**
	 * Candidate meeting points for the hitter as x, y, z and the ball's time left to reach them;
	 * -1 in [3] marks a candidate with no time.
	 */
	int[] directPath = new int[4];
	int[] reachPath = new int[4];
	int[] netPath = new int[4];
	int[] interceptPoint = new int[4];
	/**
	 * Alias of one candidate array or of interceptPoint, copied into Car.target when a hitter is
	 * assigned.
	 */
	int[] chosenPath;
	int ballCount;
	/**
	 * Ball currently in play; ballPos aliases its pos array and is refreshed whenever active
	 * changes.
	 */
	Opponent active;
	/**
	 * Games per player per set, indexed [player][set], kept for the end-of-match table in drawHud.
	 */
	byte[][] gamesPerSet = new byte[2][5];
	int winnerSide;
	byte setCount;
	/**
	 * Player expected to hit next: setupServe sets it to the server and every shot event flips it,
	 * so awardPoint(true) charges the point to the player who failed to play the ball.
	 */
	byte striker = 0;
	byte server;
	byte bounces;
	/**
	 * Points since the last game ended, static so it outlives the instance; its parity picks the
	 * service court in setupServe, ballIn, computeTargets and showPointScore.
	 */
	static int pointCount;
	/**
	 * Side given to cars[0]; changeEnds swaps it and lastEnd keeps the value before the swap for
	 * showScore.
	 */
	byte playerEnd;
	/**
	 * Games played in the match; each odd total triggers a change of ends in finishGame.
	 */
	byte gameCount;
	/**
	 * Points in the current tiebreak, used to switch server on odd values and change ends at 6.
	 */
	byte tiebreakPoints;
	/**
	 * Ball z used by hitBall's timing: launch stores the shot's target z and Car.update overwrites
	 * it with the ball's z on the first frame the hitter comes in reach.
	 */
	int contactZ;
	boolean inReach;
	int score;
	int bestScore;
	int misses;
	/**
	 * Points per player in the current game: 3 and 4 are the deuce and advantage levels (6 and 7
	 * in a tiebreak), see scorePoint.
	 */
	byte[] playerScore = new byte[2];
	/**
	 * Copy of playerScore taken before each point so pickWinnerLabel can see who scored.
	 */
	byte[] prevScore = new byte[2];
	byte[] gamesWon = new byte[2];
	byte[] setsWon = new byte[2];
	byte pauseRow;
	/**
	 * After loadGame cars[0] is human and cars[1] is the computer.
	 */
	Car[] cars = new Car[2];
	int netSprite;
	int tossSprite;
	/**
	 * Toss ball point shown while serving; tossVelocity is its vertical speed per frame.
	 */
	int[] tossPos = new int[5];
	int tossVelocity;
	int serveSprite;
	int markerSprite;
	int[] markerPos = new int[5];
	/**
	 * Alias of active.pos, refreshed in update and whenever training switches balls.
	 */
	int[] ballPos;
	/**
	 * Bounce factor set by setupSprites from the game option and reapplied before every shot.
	 */
	int bounceFactor;
	int playerSheet;
	int playerFrames;
	int objectSheet;
	int objectFrames;
	int uiSheet;
	int uiFrames;
	int iconSheet;
	int fontSheet;
	int fontFrames;
	/**
	 * Four trail points: [0..2] world position, [3] and [4] screen position, [5] the sprite id;
	 * render writes two of them per frame starting at trailIndex, which is 0 or 2.
	 */
	int[][] trail = new int[4][6];
	int trailIndex;
	boolean isPaused;
	/**
	 * While paused, true once the full pause screen is drawn, so later frames redraw only the menu
	 * rows.
	 */
	boolean frameDone;
	boolean resultDrawn;
	/**
	 * False until render sees engine.inputEnabled; update does nothing before that.
	 */
	boolean started;
	boolean leaving;
	boolean abandoned;
	/**
	 * Four named text sprites shared by every banner and prompt.
	 */
	int[] labelIds = new int[4];
	/**
	 * Frames a showLabel prompt stays up; zero or less keeps it until something else ends the
	 * transition.
	 */
	int promptTime;
	int timer;
	/**
	 * Label animation state: 0 idle, 1 slide in, 2 hold, 3 slide out, 5 timed prompt, 6 fade.
	 */
	int transPhase;
	boolean hideOnEnd;
	int transTimer;
	int topX;
	int bottomX;
	int topY;
	int bottomY;
	int spreadX;
	int spreadY;
	/**
	 * Frames the slid-in banner holds; zero or less holds until changed, as showFinal does.
	 */
	int holdTime;
	boolean horizontal;
	boolean fadeOut;
	public GameScreen engine;

	/**
	 * Returns an approximate ground distance without a square root, weighting the larger component
	 * by 246/256 and the smaller by 102/256.
	 */
	public int approxDistance(int dx, int dz) {
		if (dx < 0) {
			dx = -dx;
		}

		if (dz < 0) {
			dz = -dz;
		}

		// dx becomes the larger component, dz the smaller one
		int sum;
		if (dx < dz) {
			sum = dx;
			dx = dz;
			dz = sum;
		}

		// The shifts build 246*dx (256+8-16-2) and 102*dz (128-32+8-2); for dx 3 and dz 4 the
		// components swap and (984+306)>>8 gives 5.
		sum = dx << 8;
		sum += dx << 3;
		sum -= dx << 4;
		sum -= dx << 1;
		sum += dz << 7;
		sum -= dz << 5;
		sum += dz << 3;
		sum -= dz << 1;
		return sum >> 8;
	}

	/**
	 * Integer square root by trial bits from 2^15 down, so the result fits 16 bits; isqrt(100)
	 * returns 10.
	 */
	public int isqrt(int value) {
		int root = 0;
		int bit = 256 * 128;

		int shift;
		for (shift = 15; bit != 0; --shift) {
			// Adding bit to root would raise root squared by (2*root+bit)*bit, which equals this
			// shift because bit is 2^shift; the bit is kept only if value still covers that
			// increase.
			int trial = (root << 1) + bit << shift;
			if (value >= trial) {
				root += bit;
				value -= trial;
			}

			bit >>= 1;
		}

		return root;
	}

	/**
	 * Ground-plane distance using x and z only; height in [1] is ignored.
	 */
	public int distance(int[] from, int[] to) {
		int dx = from[0] - to[0];
		int dz = from[2] - to[2];
		return this.approxDistance(this.abs(dx), this.abs(dz));
	}

	public int abs(int value) {
		return value < 0 ? -value : value;
	}

	/**
	 * Gives value the sign of sign, with zero counted as positive.
	 */
	public int applySign(int sign, int value) {
		return sign < 0 ? -value : value;
	}

	int clamp(int value, int min, int max) {
		if (value < min) {
			value = min;
		}

		if (value > max) {
			value = max;
		}

		return value;
	}

	void copyVector(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}

	/**
	 * Advances a player's action state each frame and picks an animation: 2 waits to strike, 3
	 * plays the stroke, 4 and 5 hold the serve stance, 6 starts the toss, 7 flies the toss and
	 * serves, 1 walks, and a still player falls back to idle; a chosen index in anim replaces the
	 * sprite's frames at the end.
	 */
	void animateCar(Car car) {
		int anim = -1;
		int absDispY = this.abs(car.dispY);
		int absDispX = this.abs(car.dispX);
		// A plain swing starts its stroke at once; an intercepting swing waits until ahead()
		// reports the ball more than 1024 past the player's z.
		if (car.action == 2) {
			boolean ready = false;
			if (car.intercepting) {
				if (car.ahead(this.ballPos[2], car.pos[2])) {
					// With the ball above 12288 at that moment the intercept is dropped, so the
					// stroke still plays but hitBall is skipped.
					if (this.ballPos[1] > 12288) {
						car.intercepting = false;
					}

					ready = true;
				}
			} else {
				ready = true;
			}

			if (ready) {
				car.action = 3;
				if (car.stroke == 2) {
					if (car.shotHeight == 2) {
						anim = 21;
					} else {
						anim = 20;
					}
				}

				if (car.stroke == 1) {
					if (car.shotHeight == 2) {
						anim = 18;
					} else {
						anim = 17;
					}
				}

				if (car.stroke == 3) {
					anim = 23;
				}

				// hitBall runs only for an intercepting swing; a swing without the glide only
				// animates.
				if (car.intercepting) {
					this.hitBall(car);
				}

				// The hitter goes back to free movement, and unless it hit or let the ball go it
				// is made hitter again so setRole(5) replans its path.
				if (car.role == 5) {
					car.setRole(0);
					if (!car.intercepting && !car.letGo) {
						car.setRole(5);
					}
				}
			}
		} else if (car.action == 3) {
			// The stroke ends when the sprite's animation has played out.
			if (this.engine.isSpriteStopped(car.sprite)) {
				car.action = 0;
			}
		} else if (car.action == 4 || car.action == 5) {
			anim = 13;
		} else if (car.action == 6) {
			// The toss starts 768 to the side of the player at height 8960, rising at 1536 per
			// frame.
			this.tossPos[0] = car.pos[0] + 768;
			this.tossPos[1] = 8960;
			this.tossPos[2] = car.pos[2];
			this.tossVelocity = 1536;
			this.placeSprite(this.tossSprite, this.tossPos);
			this.engine.enableSprite(this.tossSprite);
			anim = 14;
			car.action = 7;
			// A meter stopped inside 117760..128000 marks the serve as type 2 and makes the player
			// flash; with the meter curve in updateCar only a stop after exactly 18 frames of
			// charging lands there (115277 after 17, 126414 after 18).
			if (car.meter >= 117760 && car.meter <= 128000) {
				car.serveType = 2;
				car.setFlashing(true);
			}
		} else if (car.action == 7) {
			// Gravity of 180 per frame: from 8960 at 1536 the toss peaks at 14768 after 8 frames
			// and drops below 14080 on the 11th, which switches to the hitting animation 15.
			this.tossVelocity -= 180;
			this.tossPos[1] += this.tossVelocity;
			this.placeSprite(this.tossSprite, this.tossPos);
			// Once animation 15 runs, its second frame triggers serveBall, and showMeter makes
			// sure the serve is launched only once; the end of the animation returns the server to
			// role 0.
			if (car.frame == 15) {
				if (this.engine.isSpriteStopped(car.sprite)) {
					car.action = 0;
					car.setRole(0);
				}

				if (this.engine.getSpriteFrameIndex(car.sprite) == 1 && car.showMeter) {
					this.engine.disableSprite(this.tossSprite);
					car.showMeter = false;
					this.serveBall(car);
					car.setFlashing(false);
				}
			} else if (this.tossPos[1] <= 14080 && this.tossVelocity < 0) {
				car.action = 7;
				anim = 15;
				this.tossPos[1] = 14080;
			}
		} else if ((car.lateral | car.longitudinal | car.lateralKick | car.longKick) == 0
				&& this.engine.isSpriteStopped(car.sprite)) {
			// Nothing is moving and the last animation has finished, so the player idles.
			anim = 0;
			car.action = 0;
		}

		// Walking animation follows the dominant displacement axis: kicks from this frame pick a
		// start/loop pair through pickAction, coasting faster than 256 picks a drift animation,
		// and slow lateral coasting falls back to idle unless a drift animation is already
		// showing.
		if (car.action == 1) {
			if (absDispY > absDispX) {
				if (car.longKick != 0) {
					if (car.longKick > 0) {
						anim = this.pickAction(car, 7, 8);
					}

					if (car.longKick < 0) {
						anim = this.pickAction(car, 10, 11);
					}
				} else if (car.longitudinal != 0) {
					if (car.longitudinal < 0) {
						if (car.longitudinal < -256) {
							anim = 9;
						}
					} else if (car.longitudinal > 256) {
						anim = 12;
					}
				}
			} else if (car.lateralKick != 0) {
				if (car.lateralKick > 0) {
					anim = this.pickAction(car, 1, 2);
				}

				if (car.lateralKick < 0) {
					anim = this.pickAction(car, 4, 5);
				}
			} else if (car.lateral != 0) {
				if (car.lateral < 0) {
					if (car.lateral < -256) {
						anim = 6;
					} else if (car.frame != 6) {
						anim = 0;
					}
				} else if (car.lateral > 256) {
					anim = 3;
				} else if (car.frame != 3) {
					anim = 0;
				}
			} else {
				anim = 0;
			}
		}

		// animTable is indexed by side, so the same animation index shows mirrored frames for the
		// far player.
		if (anim >= 0) {
			this.engine.setSpriteFrame(car.sprite, this.playerSheet, this.animTable[anim][car.side]);
			this.engine.setSpriteSpeed(car.sprite, 192);
			car.frame = anim;
		}

	}

	int pickAction(Car car, int startAnim, int loopAnim) {
		if (car.frame == startAnim) {
			if (this.engine.isSpriteStopped(car.sprite)) {
				return loopAnim;
			}
		} else if (car.frame != loopAnim) {
			return startAnim;
		}

		return -1;
	}

	void applyInput(int keys, int pressed, Car car) {
		car.lateralKick = 0;
		car.longKick = 0;
		if (car.role == 0 && car.action != 3 && car.action != 2) {
			if ((keys & 8) != 0) {
				car.nudge(1);
			}

			if ((keys & 4) != 0) {
				car.nudge(0);
			}

			if ((keys & 1) != 0) {
				car.nudge(2);
			}

			if ((keys & 2) != 0) {
				car.nudge(3);
			}
		}

		if (car.role == 5) {
			if (car.moveMode == 1) {
				if (car.pos[0] < car.target[0]) {
					if ((keys & 4) != 0) {
						car.resetMode();
						car.nudge(0);
					}

					if ((keys & 8) != 0) {
						car.lateralKick = 207;
					}
				}

				if (car.pos[0] > car.target[0]) {
					if ((keys & 8) != 0) {
						car.resetMode();
						car.nudge(1);
					}

					if ((keys & 4) != 0) {
						car.lateralKick = -207;
					}
				}

				if ((keys & 1) != 0) {
					car.nudge(2);
				}

				if ((keys & 2) != 0) {
					car.nudge(3);
				}
			}

			if (car.moveMode == 2) {
				this.applyAim(keys, pressed, car);
			} else if ((pressed & 0x70) != 0) {
				this.applyAim(keys, pressed, car);
				car.swing(0);
			}

			if (car.moveMode == 0) {
				if (car.pos[0] < car.target[0]) {
					if ((keys & 8) != 0) {
						if (car.moveMode == 0) {
							car.steerToTarget();
						}

						car.nudge(1);
					}

					if ((keys & 4) != 0) {
						car.nudge(0);
					}
				}

				if (car.pos[0] > car.target[0]) {
					if ((keys & 4) != 0) {
						if (car.moveMode == 0) {
							car.steerToTarget();
						}

						car.nudge(0);
					}

					if ((keys & 8) != 0) {
						car.nudge(1);
					}
				}

				if ((keys & 1) != 0) {
					car.nudge(2);
				}

				if ((keys & 2) != 0) {
					car.nudge(3);
				}
			}
		}

		if (car.role == 7) {
			if (car.action == 4) {
				if ((keys & 8) != 0) {
					car.lateral = 468;
				} else if ((keys & 4) != 0) {
					car.lateral = -468;
				} else {
					car.lateral = 0;
				}

				if ((pressed & 0x70) != 0) {
					car.direction = 1;
					if ((keys & 0x20) != 0) {
						car.direction = 0;
					} else if ((keys & 0x40) != 0) {
						car.direction = 2;
					}

					car.action = 5;
					car.charge = 0;
					car.meterSpeed = 0;
					car.meter = 0;
					car.shotHeight = 0;
					car.showMeter = true;
					car.serveType = 0;
				}
			} else if (car.action == 5) {
				this.applyAim(keys, pressed, car);
				if ((pressed & 0x70) != 0) {
					car.action = 6;
				}
			} else if (car.action == 6 || car.action == 7) {
				this.applyAim(keys, pressed, car);
			}
		}

	}

	void recordShot(Car car, int shot) {
		if (car.role == 5) {
			if (car.lastShot == shot) {
				car.repeatShot = true;
			} else {
				car.repeatShot = false;
			}

			car.lastShot = shot;
		}
	}

	void applyAim(int keys, int pressed, Car car) {
		if ((keys & 1) != 0) {
			car.shotHeight = car.side == 1 ? 1 : 2;
		}

		if ((keys & 2) != 0) {
			car.shotHeight = car.side == 1 ? 2 : 1;
		}

		if ((pressed & 0x20) != 0) {
			car.direction = 0;
			this.recordShot(car, 32);
		}

		if ((pressed & 0x10) != 0) {
			car.direction = 1;
			this.recordShot(car, 16);
		}

		if ((pressed & 0x40) != 0) {
			car.direction = 2;
			this.recordShot(car, 64);
		}

		if ((pressed & 4) != 0) {
			car.direction = 0;
		}

		if ((pressed & 8) != 0) {
			car.direction = 2;
		}

	}

	void showMarker(int x, int y, int z) {
		this.markerPos[0] = x;
		this.markerPos[1] = y;
		this.markerPos[2] = z;
		this.engine.markSpriteDirty(this.markerSprite);
		this.engine.setSpriteFrame(this.markerSprite, this.objectSheet, 3);
		this.engine.enableSprite(this.markerSprite);
		this.resetTrail();
	}

	void serveBall(Car car) {
		int minHeight = 5376;
		this.active.setBounce(this.bounceFactor);
		this.engine.playSound(5);
		this.tossPos[1] = 11520;
		int height;
		if (car.serveType == 1) {
			car.charge = car.meter * 2 * 8 / 500 >> 8;
			height = 15872;
			this.computeTargets(car, car.charge * 100 / 8, true);
		} else {
			car.charge = car.meter * 8 / 500 >> 8;
			if (car.isComputer) {
				car.direction = this.abs(this.engine.random.nextInt() % 3);
				car.shotHeight = this.abs(this.engine.random.nextInt() % 3);
			}

			this.computeTargets(car, car.charge * 100 / 8, true);
			height = this.steerAngle(minHeight, this.tossPos, aimPoint) + 5376 - car.charge * 4096 / 8;
			if (car.serveType == 2) {
				height -= 512;
			}
		}

		if (height < minHeight) {
			height = minHeight;
		}

		this.active.launch(1, height, this.tossPos, aimPoint);
		this.active.step();
		this.showMarker(this.tossPos[0], this.tossPos[1], car.pos[2]);
		this.events[5][1] = true;
		if (!car.isComputer && car.flashing) {
			this.engine.setVibrate(333);
		}

	}

	void hitBall(Car car) {
		int[] target = new int[5];
		int charge = car.charge;
		int extraHeight = 3072;
		this.inReach = false;
		target[0] = this.ballPos[0];
		target[1] = 3840;
		target[2] = car.pos[2] + 256;
		int speed = this.isqrt(this.active.params[5] * this.active.params[5] + this.active.params[6] * this.active.params[6]);
		if (speed > 2900) {
			speed = 2900;
		}

		this.active.setBounce(this.bounceFactor);
		int timing = this.abs(car.pos[2] - this.contactZ) * 100 / this.abs(car.pos[2] - this.active.params[2]);
		if (timing > 100) {
			timing = 100;
		}

		int power = charge * 100 / 8;
		if (car.isComputer && this.shotCount > 1) {
			power = this.easeTowards(speed, 2900, car.skill, 30) * power / 100;
		}

		if (car.isComputer) {
			timing = 100;
		}

		int strength = timing * 3840 / 100 + power * 3840 / 100;
		int percent = strength * 100 / 7680;
		if (strength >= 6656) {
			car.setFlashing(true);
		}

		if (car.isComputer) {
			if (this.shotCount == 1) {
				percent = 5;
			}

			this.aimShot(this.easeTowards(speed - percent * speed / 100 + 1, 2900, 100, 97),
					this.easeTowards(100 - percent, 100, car.accuracy, 70));
		} else {
			if (!car.isComputer && !this.serving && car.repeatShot) {
				if (this.abs(this.cars[this.striker ^ 1].pos[2]) > 12288) {
					car.shotHeight = 2;
				} else {
					car.shotHeight = 1;
				}
			}

			this.computeTargets(car, percent, false);
		}

		int height;
		int mode;
		if (car.stroke == 3) {
			height = 4000;
			target[1] = 11520;
			car.shotHeight = 0;
			mode = 0;
		} else {
			int baseHeight = 6144;
			if (this.abs(car.pos[2]) < 12288 && car.shotHeight == 0) {
				target[1] = 4864;
				height = 2500 + charge * 500 / 8;
				car.shotHeight = 0;
				mode = 0;
			} else {
				mode = 1;
				height = this.steerAngle(baseHeight, target, aimPoint) + extraHeight;
				if (!car.isComputer && car.shotHeight == 2) {
					if (strength < this.abs(car.pos[2]) * 4500 / 24576) {
						height = 5760;
						aimPoint[2] = 1280;
						aimPoint[1] = 7680;
					}

					this.active.setBounce(90);
				} else if (car.shotHeight == 1) {
					height = 30720;
				} else if (car.shotHeight == 0) {
					height += 7680 - strength;
				}
			}
		}

		this.active.launch(mode, height, target, aimPoint);
		this.active.step();
		this.showMarker(target[0], target[1], target[2]);
		this.events[5][1] = true;
		this.engine.playSound(5);
		if (!car.isComputer && car.flashing) {
			this.engine.setVibrate(333);
		}

	}

	int easeTowards(int value, int max, int start, int percent) {
		return start - value * (start - percent * start / 100) / max;
	}

	int steerAngle(int base, int[] from, int[] to) {
		int dx = this.abs(to[0] - from[0]);
		int dz = this.abs(to[2] - from[2]);
		int dist = this.approxDistance(dx, dz);
		return base * (dist >> 1) / (this.abs(to[2]) * dist / dz);
	}

	void playComputer(Car car) {
		int keys = 0;
		int pressed = 0;
		switch (car.role) {
			case 0:
				if (this.cars[this.striker].role != 5 || this.active.params[11] != 0 || car.action == 3) {
					break;
				}

				if (!this.withinRange(car.arriveRange, car.pos, car.target)) {
					car.steerToTarget();
					break;
				}

				if (this.cars[0].moveMode == 2) {
					car.target[0] = -car.pos[0] * 2;
					car.target[2] = car.pos[2];
				}
				break;
			case 5:
				if (car.action == 0 && car.delay == 0 && car.moveMode == 0) {
					car.steerToTarget();
				}

				if (this.withinRange(6400, car.pos, this.ballPos)) {
					if (!car.ahead(this.ballPos[2], car.pos[2])) {
						car.swing(0);
					}
				} else if (this.withinRange(7424, car.pos, car.target)
						&& this.withinRange(14848, car.pos, this.ballPos)
						&& !car.ahead(this.ballPos[2], car.pos[2]) && this.inBounds(this.ballPos)) {
					car.swing(0);
				}

				if (car.delay != 0) {
					--car.delay;
				}
				break;
			case 7:
				if (car.stroke > 20) {
					if (!car.showMeter) {
						int minPower = car.skill * 128000 / 108;
						car.steps = this.abs(this.engine.random.nextInt()) % (128000 - minPower) + minPower - 2909;
						pressed |= 0x10;
						break;
					}

					if (car.meter > car.steps) {
						pressed |= 0x10;
					}
					break;
				}

				++car.stroke;
				break;
			default:
				break;
		}

		this.applyInput(keys, pressed, car);
	}

	void init() {
		int bounce = 60;
		this.rallyActive = true;
		this.server = 0;
		this.striker = this.server;
		this.playerEnd = 1;
		this.lastEnd = this.playerEnd;
		this.tiebreak = false;
		this.hudText = new StringBuffer("     ");
		this.hudText.setCharAt(1, ' ');
		this.hudText.setCharAt(2, '\u0086');
		this.hudText.setCharAt(3, ' ');
		this.serverText = new StringBuffer(" ");
		this.dashText = new StringBuffer(" ");
		this.receiverText = new StringBuffer(" ");
		this.dashText.setCharAt(0, '\u0086');
		this.markInvalid(this.directPath);
		this.markInvalid(this.reachPath);
		this.markInvalid(this.netPath);
		this.markInvalid(this.interceptPoint);
		this.chosenPath = this.directPath;

		int count;
		for (count = 0; count < 6; ++count) {
			this.events[count][0] = false;
			this.events[count][1] = false;
		}

		this.events[0][0] = true;
		this.events[1][0] = true;
		this.events[2][0] = true;
		this.events[3][0] = true;
		this.events[4][0] = true;
		this.events[5][0] = true;
		if (this.engine.gameState[0] != 0) {
			this.ballCount = 1;
			this.nextState = 11;
			this.setNextState();
		} else {
			this.ballCount = 2;
			this.nextState = 0;
			this.setIdleState();
			this.showScores();
		}

		for (count = 0; count < this.ballCount; ++count) {
			this.balls[count] = new Opponent();
		}

		switch (this.engine.gameState[4]) {
			case 0:
				bounce = 40;
				break;
			case 1:
				bounce = 60;
				break;
			case 2:
				bounce = 85;
				break;
			default:
				break;
		}

		for (count = 0; count < this.ballCount; ++count) {
			this.balls[count].setupSprites(bounce);
		}

		this.active = this.balls[0];
		this.ballPos = this.active.pos;
	}

	void updateLogic(int keys) {
		this.keyBits = keys;
		switch (this.engine.gameState[0]) {
			case 0:
				this.updateTraining();
				break;
			default:
				this.updateMatch();
				break;
		}

		for (int i = 0; i < 6; ++i) {
			this.events[i][1] = false;
		}

	}

	void updateMatch() {
		this.nextState = 0;
		switch (this.phase) {
			case 0:
				if (this.transPhase == 0) {
					this.showPointScore();
					this.nextState = 2;
					this.setNextState();
					this.rallyActive = true;
				}
				break;
			case 1:
				if (!this.events[5][1] && this.transPhase != 0) {
					break;
				}

				this.serving = true;
				this.shotCount = 0;
				this.setTransPhase(6);
				this.nextState = 3;
				this.setNextState();
				break;
			case 2:
				this.checkRally();
				this.setNextState();
				break;
			case 4:
				this.checkRally();
				this.setNextState();
				break;
			case 7:
				this.showPointWon();
				break;
			case 8:
				this.showScore(false);
				break;
			case 9:
				this.showScore(true);
				break;
			case 10:
				if (this.transPhase == 0) {
					this.nextState = 11;
					this.setNextState();
					this.active.hide();
				}
				break;
			case 11:
				if (this.transPhase == 0) {
					this.nextState = 11;
					this.tiebreak = true;
					this.setNextState();
					this.active.hide();
				}
				break;
			case 12:
				this.showFinal();
				break;
			case 15:
				if (this.transPhase == 0) {
					this.rallyActive = false;
					this.announcePoint();
					this.setupServe();
					this.active.hide();
					this.nextState = 1;
					this.setNextState();
				}
				break;
			default:
				break;
		}

		if (this.eventFired(5)) {
			if (this.serving && this.bounces == 0 && this.shotCount == 1) {
				this.engine.playSound(-1);
				this.setLabel(0, this.engine.getString(141), 8);
				this.showLabel(0, 64, 64, 0, 40, true, true);
				this.bounces = 0;
				this.awardPoint(true);
				this.setNextState();
			} else {
				this.bounces = 0;
				this.striker ^= 1;
				this.cars[this.striker].setRole(5);
			}

			++this.shotCount;
		}

	}

	void setNextState() {
		switch (this.nextState) {
			case 1:
				this.phase = 0;
				break;
			case 2:
				this.phase = 1;
				break;
			case 3:
				this.phase = 2;
				break;
			case 4:
				this.phase = 12;
				this.cars[0].setRole(6);
				this.cars[1].setRole(6);
				this.stepCount = 0;
				this.engine.playSound(-1);
				break;
			case 5:
				this.phase = 4;
				break;
			case 6:
				this.phase = 7;
				this.resetCars();
				break;
			case 7:
				this.phase = 8;
				this.engine.playSound(-1);
				this.resetCars();
				break;
			case 8:
				this.phase = 9;
				this.engine.playSound(-1);
				this.resetCars();
				break;
			case 9:
				this.phase = 10;
				this.resetCars();
				break;
			case 10:
				this.phase = 11;
				if (this.engine.gameState[2] == 2) {
					if (this.gamesWon[0] == 2 && this.gamesWon[1] == 2) {
						this.showResult(this.engine.getString(156), this.engine.getString(159), 20, true);
					}
					break;
				}

				if (this.gamesWon[0] == 6 && this.gamesWon[1] == 6) {
					this.showResult(this.engine.getString(156), this.engine.getString(159), 20, true);
				}
				break;
			case 11:
				this.phase = 15;
				this.stepCount = 0;
				break;
			case 12:
				this.phase = 13;
				this.leaving = true;
				this.stepCount = 0;
				break;
			default:
				break;
		}

	}

	void resetCars() {
		this.cars[0].setRole(6);
		this.cars[1].setRole(6);
		this.stepCount = 0;
	}

	void setupServe() {
		this.cars[0].setSide(this.playerEnd);
		this.cars[1].setSide(this.playerEnd == 0 ? 1 : 0);
		this.striker = this.server;
		int receiver;
		if (this.server == 0) {
			receiver = 1;
		} else {
			receiver = 0;
		}

		if ((pointCount & 1) == 0) {
			this.cars[this.server].setRole(2);
			this.cars[receiver].setRole(4);
		} else {
			this.cars[this.server].setRole(1);
			this.cars[receiver].setRole(3);
		}

	}

	void showPointWon() {
		if (this.transPhase == 0) {
			++this.stepCount;
			if (this.stepCount == 1) {
				this.pickWinnerLabel((byte) 0, (byte) 4);
				this.showGameScore(this.playerScore[0], this.playerScore[1], 25, false);
				this.blinkTimer = 0;
			}

			if (this.stepCount > 1) {
				this.nextState = 11;
				this.setNextState();
				this.active.hide();
				this.endTransition(true);
			}
		}

		if (this.stepCount == 1) {
			if ((this.blinkTimer & 3) == 0) {
				this.engine.tintSprite(this.labelIds[this.winnerLabel], 0xFFFFFF);
				this.engine.playSound(-1);
			} else {
				this.engine.restoreSpriteColor(this.labelIds[this.winnerLabel]);
			}

			if (this.blinkTimer < 5) {
				++this.blinkTimer;
			}
		}

	}

	void showScore(boolean sets) {
		if (this.transPhase == 0 && this.stepCount == 0) {
			++this.stepCount;
			int titleId;
			if (sets) {
				titleId = 138;
				this.hudText.setCharAt(0, (char) (this.setsWon[0] + 176));
				this.hudText.setCharAt(4, (char) (this.setsWon[1] + 176));
			} else {
				titleId = 135;
				this.hudText.setCharAt(0, (char) (this.gamesWon[0] + 176));
				this.hudText.setCharAt(4, (char) (this.gamesWon[1] + 176));
			}

			this.showResult(this.engine.getString(titleId), this.hudText.toString(), 15, false);
		}

		if (this.transPhase == 0 && this.stepCount == 1
				&& this.engine.gameState[26] != 0 && this.lastEnd != this.playerEnd) {
			this.lastEnd = this.playerEnd;
			this.showResult(this.engine.getString(150), this.engine.getString(153), 20, true);
		}

		if (this.transPhase == 0) {
			this.nextState = 11;
			this.setNextState();
		}

	}

	void showFinal() {
		if (this.transPhase == 0 && this.stepCount == 0) {
			this.stepCount = 1;
			this.showResult(this.engine.getString(162), this.engine.getString(165), -1, false);
			this.engine.startTimer(4000);
		} else if (this.stepCount == 1) {
			if ((this.keyBits & 0x1ff) != 0 || this.engine.inputEnabled) {
				this.holdTime = 1;
				this.stepCount = 2;
			}
		} else if (this.transPhase == 0) {
			this.leaving = true;
			this.stepCount = 3;
		}

	}

	void checkRally() {
		if (this.eventFired(4)) {
			this.bounces = 0;
			this.awardPoint(true);
			this.engine.playSound(-1);
		} else if (this.eventFired(0)) {
			if (this.ballIn()) {
				++this.bounces;
				if ((this.active.pos[2] < 0 ? 1 : 0) != (this.cars[this.striker ^ 1].pos[2] < 0 ? 1 : 0)) {
					if (this.bounces > 1) {
						this.bounces = 0;
						this.awardPoint(true);
						this.engine.playSound(-1);
					}
				} else {
					this.bounces = 0;
					this.setLabel(0, this.engine.getString(132), 8);
					this.showLabel(0, 64, 64, 0, 40, true, false);
					this.awardPoint(false);
					this.engine.playSound(-1);
				}
			} else {
				if (this.serving) {
					++this.faults;
					int messageId;
					if (this.faults == 1) {
						this.nextState = 9;
						messageId = 141;
					} else {
						messageId = 144;
						this.awardPoint(false);
					}

					this.engine.playSound(-1);
					this.setLabel(0, this.engine.getString(messageId), 8);
					this.showLabel(0, 64, 64, 0, 40, true, true);
				} else if (this.bounces == 0) {
					this.setLabel(0, this.engine.getString(129), 8);
					this.showLabel(0, 64, 64, 0, 40, true, false);
					this.awardPoint(false);
					this.engine.playSound(-1);
				} else {
					this.awardPoint(true);
					this.engine.playSound(-1);
				}

				this.bounces = 0;
			}

			this.serving = false;
		}

	}

	void awardPoint(boolean currentLost) {
		this.nextState = 6;
		++pointCount;
		this.faults = 0;
		this.prevScore[0] = this.playerScore[0];
		this.prevScore[1] = this.playerScore[1];
		byte loser;
		byte winner;
		if (currentLost) {
			loser = this.striker;
			winner = this.striker == 0 ? (byte) 1 : (byte) 0;
		} else {
			winner = this.striker;
			loser = this.striker == 0 ? (byte) 1 : (byte) 0;
		}

		if (this.tiebreak) {
			if (this.scorePoint(loser, winner, (byte) 6, (byte) 7)) {
				this.recordTiebreak(loser, winner);
			} else {
				if ((this.tiebreakPoints & 1) == 1) {
					this.switchServer();
				}

				if (this.tiebreakPoints == 6) {
					this.tiebreakPoints = 0;
					this.changeEnds();
				}
			}
		} else if (this.scorePoint(loser, winner, (byte) 3, (byte) 4)) {
			this.finishGame(loser, winner);
		}

	}

	void recordTiebreak(byte loser, byte winner) {
		this.recordGame(loser, winner);
		this.recordSet(loser, winner);
	}

	void recordSet(byte loser, byte winner) {
		this.tiebreak = false;
		this.gamesWon[loser] = 0;
		this.gamesWon[winner] = 0;
		++this.setCount;
		++this.setsWon[winner];
		this.nextState = 8;
		if (this.matchWon(this.engine.gameState[1], this.setCount, winner)) {
			this.nextState = 4;
			this.winnerSide = winner;
		}

	}

	boolean matchWon(byte sets, byte played, byte side) {
		if (sets - played < this.setsWon[side] - this.setsWon[1 - side]) {
			return true;
		}
		return false;
	}

	void finishGame(byte loser, byte winner) {
		this.nextState = 7;
		this.recordGame(loser, winner);
		this.switchServer();
		if ((this.gameCount & 1) == 1) {
			this.changeEnds();
		}

		switch (this.setOutcome(loser, winner)) {
			case 1:
				this.recordSet(loser, winner);
				break;
			case 2:
				this.nextState = 10;
				break;
			default:
				break;
		}

	}

	byte setOutcome(byte loser, byte winner) {
		int outcome = 0;
		if (this.gamesWon[winner] >= this.engine.gameState[2]) {
			if (this.gamesWon[winner] - this.gamesWon[loser] >= 2) {
				outcome = 1;
			} else if (this.gamesWon[loser] >= this.engine.gameState[2]) {
				outcome = 2;
			}
		}

		return (byte) outcome;
	}

	boolean scorePoint(byte loser, byte winner, byte deuce, byte advantage) {
		boolean won = false;
		if (this.playerScore[winner] == deuce) {
			if (this.playerScore[loser] == deuce) {
				this.playerScore[winner] = advantage;
			} else if (this.playerScore[loser] == advantage) {
				this.playerScore[winner] = deuce;
				this.playerScore[loser] = deuce;
			} else {
				won = true;
			}
		} else if (this.playerScore[winner] == advantage) {
			won = true;
		} else {
			++this.playerScore[winner];
			++this.tiebreakPoints;
		}

		return won;
	}

	void changeEnds() {
		if (this.engine.gameState[26] != 0) {
			this.lastEnd = this.playerEnd;
			if (this.playerEnd == 1) {
				this.playerEnd = 0;
			} else {
				this.playerEnd = 1;
			}
		}
	}

	void switchServer() {
		if (this.server == 0) {
			this.server = 1;
		} else {
			this.server = 0;
		}

	}

	void recordGame(int loser, int winner) {
		++this.gameCount;
		this.tiebreakPoints = 0;
		pointCount = 0;
		this.playerScore[loser] = 0;
		this.playerScore[winner] = 0;
		++this.gamesWon[winner];
		this.gamesPerSet[winner][this.setCount] = this.gamesWon[winner];
	}

	boolean ballIn() {
		if (!this.serving) {
			return this.inBounds(this.active.pos);
		}

		int minX = -12096;
		int maxX = 768;
		int maxZ = 14003;
		int minZ = 0;
		if ((pointCount & 1) == 1 && this.cars[this.server].pos[2] < 0
				|| (pointCount & 1) == 0 && this.cars[this.server].pos[2] > 0) {
			minX = -768;
			maxX = 12096;
		}

		if (this.cars[this.server].pos[2] > 0) {
			minZ = -14003;
			maxZ = 0;
		}

		if (this.active.pos[0] >= minX && this.active.pos[0] <= maxX && this.active.pos[2] >= minZ
				&& this.active.pos[2] <= maxZ) {
			return true;
		}
		return false;
	}

	public boolean eventFired(int index) {
		boolean ready = false;
		if (this.events[index][0] && this.events[index][1]) {
			ready = true;
		}

		return ready;
	}

	void showPointScore() {
		StringBuffer first = new StringBuffer(" ");
		StringBuffer second = new StringBuffer(" ");
		int base = this.tiebreak ? 176 : 129;
		int leftSide = this.playerEnd == 1 ? 1 : 0;
		int left = this.playerScore[leftSide];
		int right = this.playerScore[leftSide ^ 1];
		int serverSide;
		if (this.server == 0) {
			serverSide = this.playerEnd == 1 ? 3 : 2;
		} else {
			serverSide = this.playerEnd == 1 ? 2 : 3;
		}

		int align;
		if (serverSide == 3) {
			align = (pointCount & 1) == 0 ? 0 : 1;
		} else {
			align = (pointCount & 1) == 0 ? 1 : 0;
		}

		int total;
		int gamePoint;
		if (this.tiebreak) {
			total = 13;
			gamePoint = 7;
		} else {
			total = 7;
			gamePoint = 4;
		}

		if (left + right == total) {
			left = left == gamePoint ? 133 : 134;
			right = right == gamePoint ? 133 : 134;
			base = 0;
		}

		first.setCharAt(0, (char) (left + base));
		second.setCharAt(0, (char) (right + base));
		this.setLabel(0, first.toString(), 8);
		this.setLabel(1, second.toString(), 8);
		int y = align == 2 ? 4 : 92;
		int x = this.labelX(0, align, 4);
		int otherX = this.labelX(1, align, 4);
		if (align == 0) {
			if (otherX > x) {
				x = otherX;
			}
		} else if (otherX < x) {
			x = otherX;
		}

		this.showLabel(0, x, y, 0, -1, true, true);
		this.showLabel(1, x, y + 16, 0, -1, true, true);
	}

	public void announcePoint() {
		if (this.playerScore[0] == this.playerScore[1]) {
			return;
		}

		byte savedScore0 = this.playerScore[0];
		byte savedScore1 = this.playerScore[1];
		byte savedWon0 = this.gamesWon[0];
		byte savedWon1 = this.gamesWon[1];
		byte savedTotal0 = this.setsWon[0];
		byte savedTotal1 = this.setsWon[1];
		byte savedTurns = this.setCount;
		byte savedStreak = this.tiebreakPoints;
		int leader;
		int trailer;
		if (this.playerScore[0] > this.playerScore[1]) {
			leader = 0;
			trailer = 1;
		} else {
			leader = 1;
			trailer = 0;
		}

		if (!this.tiebreak) {
			if (this.scorePoint((byte) trailer, (byte) leader, (byte) 3, (byte) 4)) {
				++this.gamesWon[leader];
				if (this.setOutcome((byte) trailer, (byte) leader) == 1) {
					this.announceSetPoint((byte) leader);
				} else if (leader == this.server) {
					this.showResult(this.engine.getString(180), this.engine.getString(183), 20, true);
				} else {
					this.showResult(this.engine.getString(168), this.engine.getString(171), 20, true);
				}
			}
		} else if (this.scorePoint((byte) trailer, (byte) leader, (byte) 6, (byte) 7)) {
			this.announceSetPoint((byte) leader);
		}

		this.playerScore[0] = savedScore0;
		this.playerScore[1] = savedScore1;
		this.gamesWon[0] = savedWon0;
		this.gamesWon[1] = savedWon1;
		this.setsWon[0] = savedTotal0;
		this.setsWon[1] = savedTotal1;
		this.setCount = savedTurns;
		this.tiebreakPoints = savedStreak;
	}

	void announceSetPoint(byte side) {
		++this.setsWon[side];
		++this.setCount;
		if (this.matchWon(this.engine.gameState[1], this.setCount, side)) {
			this.showResult(this.engine.getString(186), this.engine.getString(189), 20, true);
		} else {
			this.showResult(this.engine.getString(174), this.engine.getString(177), 20, true);
		}
	}

	void showGameScore(int left, int right, int hold, boolean hide) {
		int base = this.tiebreak ? 176 : 129;
		if (this.tiebreak && left == 6 && right == 6 || !this.tiebreak && left == 3 && right == 3) {
			this.endTransition(true);
			this.setLabel(0, this.engine.getString(147), 8);
			this.showLabel(0, 64, 64, 0, hold, hide, false);
			this.winnerLabel = 0;
		} else {
			if (this.server == 0) {
				this.serverText.setCharAt(0, (char) (left + base));
				this.receiverText.setCharAt(0, (char) (right + base));
			} else {
				this.serverText.setCharAt(0, (char) (right + base));
				this.receiverText.setCharAt(0, (char) (left + base));
			}

			this.setLabel(0, this.serverText.toString(), 1);
			this.setLabel(1, this.dashText.toString(), 8);
			this.setLabel(2, this.receiverText.toString(), 0);
			int halfWidth = this.engine.getNamedSpriteWidth(this.labelIds[1]) >> 1;
			this.showLabel(0, 64 - halfWidth - 2, 64, 0, hold, hide, false);
			this.showLabel(1, 64, 64, 0, hold, hide, false);
			this.showLabel(2, 64 + halfWidth + 2, 64, 0, hold, hide, false);
		}

	}

	void pickWinnerLabel(byte firstChoice, byte secondChoice) {
		byte picked = 0;
		byte forFirst = this.server == 0 ? firstChoice : secondChoice;
		byte forSecond = this.server == 1 ? firstChoice : secondChoice;
		if (this.playerScore[0] > this.prevScore[0]) {
			picked = forFirst;
		} else if (this.playerScore[1] > this.prevScore[1]) {
			picked = forSecond;
		}

		this.winnerLabel = picked == 0 ? 0 : 2;
	}

	void updateTraining() {
		this.nextState = 0;
		switch (this.phase) {
			case 0:
				this.resetPlayer();
				this.nextState = 1;
				this.setIdleState();
				break;
			case 1:
				if (this.active.inPlay) {
					this.updatePlay();
					if (this.score > this.bestScore) {
						this.bestScore = this.score;
					}

					this.showScores();
				}
				break;
			default:
				break;
		}

		if (this.eventFired(5)) {
			this.bounces = 0;
		}

	}

	void updatePlay() {
		if (this.eventFired(4)) {
			this.checkHit(4);
		} else if (this.eventFired(0)) {
			++this.bounces;
			if (this.ballIn()) {
				this.checkHit(0);
			} else {
				this.missTarget();
			}
		}

	}

	void setIdleState() {
		switch (this.nextState) {
			case 0:
				this.phase = 0;
				break;
			case 1:
				this.phase = 1;
				break;
			default:
				break;
		}

	}

	void resetPlayer() {
		this.cars[0].setSide(this.playerEnd);
		this.cars[0].setRole(0);
		this.cars[0].pos[0] = 0;
		this.cars[0].pos[1] = 0;
		this.cars[0].pos[2] = -24576;
		this.striker = 0;
	}

	void checkHit(int event) {
		if (this.active.pos[2] > 0 && this.active.params[6] > 0) {
			++this.score;
			this.engine.playSound(-1);
			this.nextTarget();
		} else if (this.bounces > 1 && event == 0 || event == 4) {
			if (event == 4) {
				this.active.hide();
			}

			this.missTarget();
		}

	}

	void missTarget() {
		++this.misses;
		this.score = 0;
		this.setLabel(0, this.engine.getString(141), 8);
		this.showLabel(0, 64, 64, 0, 40, true, false);
		this.engine.playSound(-1);
		this.nextTarget();
	}

	void nextTarget() {
		this.speedUp();
		this.active.inPlay = false;
		this.cars[0].setRole(0);
		this.bounces = 0;
	}

	void showScores() {
		StringBuffer buffer = new StringBuffer("   ");
		this.formatNumber(buffer, this.score);
		this.setLabel(0, buffer.toString(), 0);
		this.showLabel(0, 4, 4, 0, -1, true, false);
		this.formatNumber(buffer, this.bestScore);
		this.setLabel(1, buffer.toString(), 1);
		this.showLabel(1, 124, 4, 0, -1, true, false);
	}

	// Projects a world position into screen space; results go to [3] and [4]
	void project(int[] point) {
		int x = point[0] >> 8;
		int y = (point[1] * 256 >> 8) - 145846 >> 8;
		int z = point[2] - -221203 >> 8;
		int screenX = 65536 * x >> 8;
		int screenY = 54713 * y + 36074 * z >> 8;
		int depth = (-36074 * y + 54713 * z >> 8) * 38 >> 8;
		if (depth == 0) {
			depth = 256;
		}

		point[3] = 138 * screenX / depth + 64 + this.offsetX;
		point[4] = -(138 * screenY) / depth + 64 + this.offsetY;
	}

	void loadImages() {
		this.courtImage = GameScreen.instance.loadImage("/0");
		this.courtX = 64 - (this.courtImage.getWidth() >> 1);
		this.courtY = 64 - (this.courtImage.getHeight() >> 1);
	}

	void drawCourt(Graphics graphics) {
		graphics.drawImage(this.courtImage, this.courtX + this.offsetX, this.courtY + (this.offsetY - 4), 0);
	}

	void updateCameraPos(int[] focus, boolean snap) {
		int[] point = new int[3];
		point[0] = focus[0];
		point[1] = focus[1];
		point[2] = focus[2];
		this.targetCamX = 0;
		this.targetCamY = 0;
		if (point[0] >= 8192) {
			this.targetCamX = point[0] - 8192;
		} else if (point[0] < -8192) {
			this.targetCamX = point[0] + 8192;
		}

		if (point[2] >= 2048) {
			this.targetCamY = point[2] - 2048;
		} else if (point[2] < -2048) {
			this.targetCamY = point[2] + 2048;
		}

		this.targetCamX /= 512;
		this.targetCamY /= 4096;
		if (this.targetCamX > 8) {
			this.targetCamX = 8;
		}

		if (this.targetCamX < -8) {
			this.targetCamX = -8;
		}

		if (this.targetCamY > 8) {
			this.targetCamY = 8;
		}

		if (this.targetCamY < -8) {
			this.targetCamY = -8;
		}

		if (snap) {
			this.camShiftX = this.targetCamX;
			this.camShiftY = this.targetCamY;
		} else {
			if (this.camShiftX < this.targetCamX) {
				++this.camShiftX;
			}

			if (this.camShiftX > this.targetCamX) {
				--this.camShiftX;
			}

			if (this.camShiftY < this.targetCamY) {
				++this.camShiftY;
			}

			if (this.camShiftY > this.targetCamY) {
				--this.camShiftY;
			}
		}

		this.offsetX -= this.camShiftX;
		this.offsetY += this.camShiftY;
	}

	void initTraining() {
		this.launchPending = true;
		this.swayDir = false;
		this.score = 0;
		this.bestScore = ((this.engine.gameState[31] & 0xff) << 8) + (this.engine.gameState[30] & 0xff);
		this.misses = 0;
		this.activeIndex = 0;
		this.targetPos[0] = 0;
		this.targetPos[1] = 0;
		this.targetPos[2] = 24576;
		this.ballsToSpeedUp = 4;
		this.spawnDelay = 40;
		this.spawnTimer = this.spawnDelay;
		this.targetSprite = this.engine.addSprite(0, this.uiSheet, 1, this.uiFrames, 4);
	}

	void updateTarget() {
		int[] aim = new int[3];
		if (this.swayDir) {
			this.targetPos[0] += 256;
			if (this.targetPos[0] >= 11328) {
				this.swayDir = false;
			}
		} else {
			this.targetPos[0] -= 256;
			if (this.targetPos[0] <= -11328) {
				this.swayDir = true;
			}
		}

		if (this.launchPending) {
			--this.spawnTimer;
			if (this.spawnTimer < 0) {
				int[] start = new int[5];
				this.launchPending = false;
				this.spawnTimer = this.spawnDelay;
				int sign = this.engine.random.nextInt();
				int random = this.abs(sign);
				int x = random % 11328;
				if ((sign & 0x80000000) != 0) {
					x = -x;
				}

				int z = -(this.abs(this.engine.random.nextInt()) % 16896) - 7680;
				int height = this.abs(this.engine.random.nextInt()) % 7680 + 10240;
				aim[0] = x;
				aim[1] = 0;
				aim[2] = z;
				this.bounces = 0;
				this.activeIndex ^= 1;
				this.active = this.balls[this.activeIndex];
				this.ballPos = this.active.pos;
				this.active.inPlay = true;
				start[0] = this.targetPos[0];
				start[1] = 4352;
				start[2] = this.targetPos[2];
				this.active.launch(1, height, start, aim);
				this.showMarker(start[0], start[1], start[2] - 1);
				this.cars[0].setRole(5);
			}
		}

	}

	void drawTarget(Graphics graphics) {
		this.project(this.targetPos);
		this.engine.setSpriteBounds(this.targetSprite, this.targetPos[3], this.targetPos[4], this.targetPos[2]);
	}

	void speedUp() {
		this.launchPending = true;
		--this.ballsToSpeedUp;
		if (this.ballsToSpeedUp < 0) {
			this.ballsToSpeedUp = 4;
			--this.spawnDelay;
			if (this.spawnDelay < 0) {
				this.spawnDelay = 0;
			}
		}

	}

	public boolean choosePath(Opponent ball, Car car, int reach, int lowHeight, int netHeight) {
		int none = Integer.MAX_VALUE;
		if (this.bounces > 1) {
			return false;
		}

		if (ball.params[6] < 0) {
			if (car.pos[2] > ball.pos[2]) {
				return false;
			}
		} else {
			if (car.pos[2] < ball.pos[2]) {
				return false;
			}
		}

		this.predictBounce(ball, car, reach);
		this.crossingPoint(car, netHeight, this.netPath, true, ball.origin, ball.pos, ball.params[5], ball.params[6],
				ball.params[7], ball.params[3], ball.params[4]);
		this.crossingPoint(car, lowHeight, this.reachPath, false, ball.origin, ball.pos, ball.params[5], ball.params[6],
				ball.params[7], ball.params[3], ball.params[4]);
		int[] times = new int[3];
		int[][] paths = new int[3][];
		boolean found = false;
		paths[0] = this.directPath;
		paths[1] = this.reachPath;
		paths[2] = this.netPath;
		int directDist = this.distance(car.pos, this.directPath);
		int reachDist = this.distance(car.pos, this.reachPath);
		int netDist = this.distance(car.pos, this.netPath);
		times[0] = this.directPath[3] < 0 ? none : this.timeToReach(directDist, car.lateral);
		times[1] = this.reachPath[3] < 0 ? none : this.timeToReach(reachDist, car.lateral);
		times[2] = this.netPath[3] < 0 ? none : this.timeToReach(netDist, car.lateral);

		int index;
		for (index = 0; index < 3; ++index) {
			int next = index + 1 > 2 ? index + 1 - 3 : index + 1;
			int after = index + 2 > 2 ? index + 2 - 3 : index + 2;
			if (times[index] < times[next] && times[index] < times[after]) {
				if (times[index] < paths[index][3]) {
					found = true;
					break;
				}

				times[index] = none;
			}
		}

		if (found) {
			this.chosenPath = paths[index];
		} else {
			this.chosenPath = this.directPath;
		}

		return true;
	}

	int timeToReach(int dist, int speed) {
		int accelTime = (814 - speed << 8) / 207;
		int accelDist = (207 * accelTime >> 8) - 112;
		int time;
		if (dist < accelDist) {
			time = (dist + 112 << 8) / 207;
		} else {
			time = (dist - accelDist + 112 << 8) / 814 + accelTime;
		}

		return time;
	}

	void predictBounce(Opponent ball, Car car, int reach) {
		int[] drift = new int[3];
		int vy = ball.params[7] - (170 * ball.params[3] >> 8);
		ball.computeDrift(drift, ball.params[0], ball.params[5], ball.params[6], vy);
		int vx = ball.params[5] - drift[0];
		int vz = ball.params[6] - drift[1];
		int time = (drift[2] << 8) / 170;
		if (time == 0) {
			time = 1;
		}

		this.directPath[0] = ball.landing[0] + (vx * time >> 8);
		this.directPath[2] = ball.landing[2] + (vz * time >> 8);
		this.directPath[1] = 0;
		this.directPath[3] = ball.params[3] - ball.params[4] + time;
	}

	// Finds where the ball's flight passes the given height
	public void crossingPoint(Car car, int height, int[] out, boolean nearNet, int[] origin, int[] pos, int vx, int vz,
			int vy, int flightTime, int elapsed) {
		int none = Integer.MAX_VALUE;
		int[] rising = new int[3];
		int[] falling = new int[3];
		out[0] = none;
		out[1] = none;
		out[2] = none;
		out[3] = -1;
		if (vy < 0 && height > pos[1]) {
			return;
		}

		int half = flightTime >> 1;
		if (origin[1] + (vy * half >> 8) - (170 * (half * half >> 8) >> 9) < height) {
			return;
		}

		int dy = origin[1] - height;
		int b = vy;
		int a = -85;
		int riseTime = (-b + this.isqrt(b * b - (a << 2) * dy) << 8) / (a << 1);
		rising[0] = origin[0] + (vx * riseTime >> 8);
		rising[2] = origin[2] + (vz * riseTime >> 8);
		int fallTime = (-b - this.isqrt(b * b - (a << 2) * dy) << 8) / (a << 1);
		falling[0] = origin[0] + (vx * fallTime >> 8);
		falling[2] = origin[2] + (vz * fallTime >> 8);
		out[1] = height;
		if ((vz < 0 && falling[2] < 0 || vz > 0 && falling[2] > 0)
				&& (!nearNet || nearNet && this.abs(falling[2]) <= 3072)) {
			out[0] = falling[0];
			out[2] = falling[2];
			out[3] = fallTime - elapsed;
		}

		if (vy > 0 && height > pos[1] && (vz < 0 && rising[2] < 0 || vz > 0 && rising[2] > 0)
				&& this.distance(car.pos, rising) < this.distance(car.pos, falling)
				&& (!nearNet || nearNet && this.abs(rising[2]) <= 3072)) {
			out[0] = rising[0];
			out[2] = rising[2];
			out[3] = riseTime - elapsed;
		}
	}

	public void markInvalid(int[] path) {
		path[0] = -1;
		path[1] = -1;
		path[2] = -1;
		path[3] = -1;
	}

	public boolean checkLane(Opponent ball, int range, int[] point) {
		boolean beforeLanding = false;
		this.markInvalid(this.interceptPoint);
		if (this.bounces > 1) {
			return false;
		}

		if (this.bounces == 1 && this.abs(point[2]) > this.abs(ball.landing[2])) {
			return false;
		}

		if (ball.params[6] < 0) {
			if (point[2] > ball.pos[2]) {
				return false;
			}

			if (point[2] > ball.landing[2]) {
				beforeLanding = true;
			}
		} else {
			if (point[2] < ball.pos[2]) {
				return false;
			}

			if (point[2] < ball.landing[2]) {
				beforeLanding = true;
			}
		}

		int cost;
		if (!beforeLanding && this.bounces == 0) {
			int[] drift = new int[3];
			int vy = ball.params[7] - (170 * ball.params[3] >> 8);
			ball.computeDrift(drift, ball.params[0], ball.params[5], ball.params[6], vy);
			int vx = ball.params[5] - drift[0];
			int vz = ball.params[6] - drift[1];
			int bounceVy = drift[2];
			int time = (bounceVy << 8) / 170 << 1;
			if (time <= 0) {
				time = 256;
			}

			if (this.abs(ball.landing[2]) + this.abs(vz * time >> 8) < this.abs(point[2])) {
				return false;
			}

			this.interceptPoint[3] = ball.params[3] - ball.params[4];
			cost = this.laneCost(point, ball.landing, vx, vz, bounceVy);
		} else {
			cost = this.laneCost(point, ball.pos, ball.params[5], ball.params[6], ball.params[8]);
		}

		return cost <= range;
	}

	public int laneCost(int[] point, int[] from, int vx, int vz, int vy) {
		int dz = point[2] - from[2] << 8;
		if (vz == 0) {
			++vz;
		}

		int time = dz / vz;
		if (time < 0) {
			time = -time;
		}

		this.interceptPoint[3] += time;
		this.interceptPoint[0] = from[0] + (vx * time >> 8);
		int dx = this.interceptPoint[0] - point[0];
		if (dx < 0) {
			dx = -dx;
		}

		this.interceptPoint[1] = from[1] + (vy * time >> 8) - (170 * (time * time >> 8) >> 9);
		if (this.interceptPoint[1] < 0) {
			this.interceptPoint[1] = 0;
		}

		this.interceptPoint[2] = point[2];
		return dx;
	}

	public boolean withinRange(int range, int[] from, int[] to) {
		return this.approxDistance(to[0] - from[0], to[2] - from[2]) <= range;
	}

	void computeTargets(Car car, int percent, boolean serve) {
		int direction = car.direction;
		int stroke = car.stroke;
		int lobFar = 0;
		int lobNear = 0;
		int height = car.shotHeight;
		boolean lob = false;
		int scale = (percent << 8) / 100;
		int x = car.pos[0];
		if (x < -11328) {
			x = -11328;
		}

		if (x > 11328) {
			x = 11328;
		}

		int offset = (serve ? 0 : x * 35) >> 8;
		int narrow = offset - (scale * offset >> 8);
		if (narrow < 0) {
			narrow = 0;
		}

		int left;
		int innerLeft;
		int innerRight;
		int right;
		int far;
		int near;
		if (serve) {
			left = 0;
			innerLeft = 2512;
			innerRight = 7536;
			right = 10048;
			far = 13235;
			near = 8271;
			if ((pointCount & 1) == 0 && car.pos[2] < 0 || (pointCount & 1) == 1 && car.pos[2] > 0) {
				left = -right;
				right = 0;
				innerRight = -innerLeft;
				innerLeft = -7536;
			}
		} else {
			left = -11328;
			innerLeft = -4384;
			innerRight = 4384;
			right = 11328;
			lobFar = 12288;
			lobNear = 5568;
			far = 24576;
			near = 12288;
		}

		if (height == 2) {
			lob = true;
		}

		int minX;
		int maxX;
		if (car.pos[0] < 0) {
			minX = left + narrow;
			maxX = right;
		} else {
			minX = left;
			maxX = right + narrow;
		}

		int low;
		int high;
		if (serve) {
			low = innerLeft;
			high = innerRight;
		} else {
			low = innerLeft + car.pos[0];
			high = innerRight + car.pos[0];
			if (high > maxX) {
				high = maxX;
			}

			if (low < minX) {
				low = minX;
			}
		}

		int spanLeft = low - minX;
		int spanRight = maxX - high;
		int depth = lob ? lobFar - lobNear : far - near;
		int center;
		if (serve) {
			center = innerRight - innerLeft >> 1;
		} else {
			center = car.pos[0] - low;
		}

		int scaledLeft = spanLeft * scale >> 8;
		int scaledRight = spanRight * scale >> 8;
		int scaledDepth = depth * scale >> 8;
		int scaledCenter = center * scale >> 8;
		if (!serve && height == 1) {
			aimPoint[2] = car.pos[2] < 0 ? far : -far;
		} else if (serve && height != 1) {
			if (scale <= 256) {
				scaledDepth = 0;
			}

			if (car.pos[2] < 0) {
				aimPoint[2] = near + scaledDepth;
			} else {
				aimPoint[2] = -near - scaledDepth;
			}
		} else if (car.pos[2] < 0) {
			aimPoint[2] = lob ? lobFar - scaledDepth : near + scaledDepth;
		} else {
			aimPoint[2] = lob ? -lobFar + scaledDepth : -near - scaledDepth;
		}

		if (direction == 0) {
			aimPoint[0] = low - scaledLeft;
		}

		if (direction == 2) {
			aimPoint[0] = high + scaledRight;
		}

		if (direction == 1) {
			if (stroke == 2) {
				aimPoint[0] = high - scaledCenter;
			} else if (stroke == 1) {
				aimPoint[0] = low + scaledCenter;
			} else if (serve) {
				aimPoint[0] = innerLeft + (innerRight - innerLeft >> 1);
			} else {
				aimPoint[0] = car.pos[0];
			}
		}

		aimPoint[1] = 0;
	}

	public void aimShot(int control, int accuracy) {
		Car hitter = this.cars[this.striker];
		Car other = this.cars[this.striker ^ 1];
		byte plan = this.pickShotPlan(hitter, other, accuracy, hitter.pos[0] >= 0, other.pos[0] >= 0);
		if ((plan & 1) != 0) {
			int offset = this.randomOffset(accuracy, 4032);
			aimPoint[2] = this.shiftValue(offset, 13632, 5568, 0);
		}

		if ((plan & 2) != 0) {
			int offset = this.randomOffset(accuracy, 4224);
			aimPoint[2] = this.shiftValue(offset, 13632, 16512, 1);
		}

		if ((plan & 4) != 0) {
			int offset = this.randomOffset(accuracy, 4032);
			aimPoint[2] = this.shiftValue(offset, 16512, 24576, 1);
		}

		if (hitter.pos[2] > 0) {
			aimPoint[2] = -aimPoint[2];
		}

		int offset = this.randomOffset(accuracy, 11328);
		aimPoint[0] = this.shiftValue(offset, 0, 11328, 1);
		if ((plan & 8) == 0) {
			aimPoint[0] = -aimPoint[0];
		}

		aimPoint[1] = 0;
		int roll = this.engine.random.nextInt() % 100;
		int spread = (100 - control) * 2048 / 100;
		aimPoint[0] += this.applySign(aimPoint[0], spread);
		aimPoint[2] += this.applySign(aimPoint[2], spread);
		if (roll > control) {
			if (aimPoint[0] > 0) {
				aimPoint[0] = 12864;
			}

			if (aimPoint[0] < 0) {
				aimPoint[0] = -12864;
			}
		}

		if ((plan & 0x10) != 0) {
			hitter.shotHeight = 1;
		}

		if ((plan & 0x20) != 0) {
			hitter.shotHeight = 2;
		}

	}

	// The sign bit of value selects the low or high reference
	int shiftValue(int value, int low, int high, int dir) {
		int result;
		if ((value & 0x80000000) == Integer.MIN_VALUE) {
			int magnitude = value & 0x7fffffff;
			if (dir == 0) {
				result = low - magnitude;
			} else {
				result = low + magnitude;
			}
		} else if (dir == 1) {
			result = high - value;
		} else {
			result = high + value;
		}

		return result;
	}

	int randomOffset(int percent, int range) {
		int amount;
		int flipped;
		if ((this.engine.random.nextInt() & 1) == 1) {
			amount = 100 - percent;
			flipped = 1;
		} else {
			amount = percent;
			flipped = 0;
		}

		int offset = amount * range / 100;
		if (flipped == 0) {
			offset |= 0x80000000;
		}

		return offset;
	}

	byte pickShotPlan(Car hitter, Car other, int accuracy, boolean hitterRight, boolean otherRight) {
		int roll = this.abs(this.engine.random.nextInt() % 100);
		int chance = this.rateDifficulty(this.abs(hitter.pos[2]));
		int otherDepth = this.abs(other.pos[2]);
		byte plan;
		if (otherDepth > 16512) {
			if (roll < chance && hitter.stroke != 3) {
				plan = this.pickRandomAction(accuracy, (byte) 2, (byte) 4, (byte) 1);
			} else {
				plan = this.pickRandomAction(accuracy, (byte) 4, (byte) 4, (byte) 2);
			}
		} else if (otherDepth > 13632) {
			plan = this.pickRandomAction(accuracy, (byte) 1, (byte) 4, (byte) 4);
		} else if (!(hitterRight ^ otherRight) && roll < chance && hitter.stroke != 3 && otherDepth < 13632) {
			plan = (byte) (4 | 0x10);
		} else {
			int[] netPoint = new int[3];
			netPoint[0] = 0;
			netPoint[1] = 0;
			netPoint[2] = 6048;
			if (other.pos[2] < 0) {
				netPoint[2] = -netPoint[2];
			}

			plan = this.pickRandomAction(accuracy, (byte) 1, (byte) 1, (byte) 4);
			if (this.withinRange(6144, netPoint, other.pos)) {
				return (byte) (plan | this.maneuverFlags(hitterRight, otherRight, false, true));
			}
		}

		return (byte) (plan | this.maneuverFlags(hitterRight, otherRight, true, false));
	}

	byte maneuverFlags(boolean hitterRight, boolean otherRight, boolean crossValue, boolean sameValue) {
		if (this.shotCount == 1 && this.abs(this.cars[0].dispX) > 407) {
			if (this.cars[0].dispX < 0) {
				return 8;
			}
			return 0;
		}

		if (hitterRight ^ otherRight) {
			return hitterRight == crossValue ? (byte) 8 : (byte) 0;
		}

		return hitterRight == sameValue ? (byte) 8 : (byte) 0;
	}

	int rateDifficulty(int depth) {
		if (depth > 16512) {
			return 50;
		}

		if (depth > 13632) {
			return 70;
		}

		return 90;
	}

	byte pickRandomAction(int accuracy, byte worst, byte middle, byte best) {
		int threshold = accuracy * 75 / 100;
		int roll = this.abs(this.engine.random.nextInt()) % 100;
		byte action;
		if (roll < threshold) {
			action = best;
		} else if (roll < threshold + (100 - threshold >> 1)) {
			action = middle;
		} else {
			action = worst;
		}

		if ((action & 1) == 1) {
			action |= 0x20;
		}

		return action;
	}

	public boolean inBounds(int[] point) {
		if (point[0] >= -12096 && point[0] <= 12096 && point[2] >= -25344 && point[2] <= 25344) {
			return true;
		}
		return false;
	}

	public void drawHud(Graphics graphics) {
		StringBuffer text = new StringBuffer(" - ");
		DirectUtils.getDirectGraphics(graphics).setARGBColor(0xC0B4AE5C);
		graphics.fillRect(7, 3, 113, 107);
		this.drawShadow(graphics, 7, 3, 113, 107, 4, 0x70000000);
		this.drawTitleBar(graphics, 7, 7, 113, 10, 2);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF848604);
		graphics.fillRect(7, 7, 113, 14);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFC4CA7C);
		graphics.drawLine(7, 6, 119, 6);
		graphics.drawLine(7, 20, 119, 20);
		text.setCharAt(0, (char) (48 + this.setsWon[0]));
		text.setCharAt(2, (char) (48 + this.setsWon[1]));
		this.drawStringById(graphics, 207, 63, 9, 4, 1);
		if (this.engine.gameState[0] != 0) {
			int y = 26;
			this.drawStringById(graphics, 210, 63, 26, 4, 1);
			y += 13;
			this.drawText(graphics, text.toString().substring(0, 3), 63, y, 4, 0);
			y += 16;
			this.drawStringById(graphics, 213, 63, y, 4, 1);
			y += 13;
			int x = 7 + (113 - (15 * (this.engine.gameState[1] - 1) + 8) >> 1);

			for (int set = 0; set < this.engine.gameState[1]; ++set) {
				text.setCharAt(0, (char) (48 + this.gamesPerSet[0][set]));
				text.setCharAt(1, (char) (48 + this.gamesPerSet[1][set]));
				this.drawText(graphics, text.toString().substring(0, 1), x, y, 0, 0);
				this.drawText(graphics, text.toString().substring(1, 2), x, y + 10 + 2, 0, 0);
				x += 15;
			}

			int bottom = y + 10 + 2 + 10;
			int rowY = bottom + (110 - bottom >> 1) - 5;
			if (this.abandoned) {
				graphics.setColor(0xFF0000);
				graphics.fillRect(7, rowY - 1, 113, 12);
				this.drawStringById(graphics, 222, 63, rowY, 4, 1);
			} else {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(7, rowY - 1, 113, 12);
				if (this.winnerSide == 0) {
					this.drawStringById(graphics, 216, 63, rowY, 4, 1);
				} else {
					this.drawStringById(graphics, 219, 63, rowY, 4, 1);
				}
			}
		} else {
			this.formatNumber(text, this.score);
			int y = 39;
			this.drawStringById(graphics, 225, 63, y, 4, 1);
			y += 13;
			this.drawText(graphics, text.toString().substring(0, 3), 64, y, 4, 0);
			y += 16;
			this.drawStringById(graphics, 228, 63, y, 4, 1);
			y += 13;
			this.formatNumber(text, this.bestScore);
			this.drawText(graphics, text.toString().substring(0, 3), 64, y, 4, 0);
			this.engine.gameState[30] = (byte) (this.bestScore & 0xff);
			this.engine.gameState[31] = (byte) (this.bestScore >> 8 & 0xff);
		}

		DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF000000);
		graphics.drawRect(6, 2, 114, 108);
	}

	public void drawStatus(Graphics graphics) {
		StringBuffer counts = new StringBuffer("    ");
		StringBuffer first = new StringBuffer(" ");
		StringBuffer second = new StringBuffer(" ");
		if (this.engine.gameState[0] != 0) {
			DirectUtils.getDirectGraphics(graphics).setARGBColor(0xC0B4AE5C);
			graphics.fillRect(7, 7, 113, 60);
			this.drawShadow(graphics, 7, 7, 113, 60, 4, 0x70000000);
			this.setCharFor(0, counts, this.setsWon[0], true);
			this.setCharFor(1, counts, this.setsWon[1], true);
			this.setCharFor(2, counts, this.gamesWon[0], true);
			this.setCharFor(3, counts, this.gamesWon[1], true);
			byte left = this.playerScore[0];
			byte right = this.playerScore[1];
			int base = 129;
			if (this.tiebreak) {
				base = 176;
			}

			if (left == 9) {
				first.setCharAt(0, '\u0085');
				second.setCharAt(0, '\u0086');
			} else if (right == 9) {
				first.setCharAt(0, '\u0086');
				second.setCharAt(0, '\u0085');
			} else {
				first.setCharAt(0, (char) (left + base));
				second.setCharAt(0, (char) (right + base));
			}

			this.drawTitleBar(graphics, 7, 9, 113, 10, 2);
			this.drawStringById(graphics, 237, 9, 11, 0, 1);
			this.drawStringById(graphics, 231, 118, 11, 1, 1);
			this.drawStringById(graphics, 234, 58, 11, 4, 1);
			this.drawText(graphics, counts.toString().substring(0, 1), 18, 30, 0, 0);
			this.drawText(graphics, counts.toString().substring(1, 2), 18, 47, 0, 0);
			this.drawText(graphics, counts.toString().substring(2, 3), 63, 30, 4, 0);
			this.drawText(graphics, counts.toString().substring(3, 4), 63, 47, 4, 0);
			this.drawText(graphics, first.toString().substring(0, 1), 102, 30, 4, 0);
			this.drawText(graphics, second.toString().substring(0, 1), 102, 47, 4, 0);
			DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF000000);
			graphics.drawRect(6, 6, 114, 61);
		}

		DirectUtils.getDirectGraphics(graphics).setARGBColor(0xC0B4AE5C);
		graphics.fillRect(7, 76, 113, 29);
		this.drawShadow(graphics, 7, 76, 113, 29, 4, 0x70000000);
		this.drawPanelRows(graphics);
		this.drawIconAt(graphics, 2, 115, 1);
		this.drawIconAt(graphics, 101, 115, 4);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF000000);
		graphics.drawRect(6, 75, 114, 30);
	}

	void drawIconAt(Graphics graphics, int x, int y, int frame) {
		this.engine.drawPart(graphics, x, y, this.engine.getSheetFirstFrame(this.iconSheet) + frame, 0,
				GameScreen.instance.getCellPixels(this.uiFrames, 1));
	}

	void drawShadow(Graphics graphics, int x, int y, int width, int height, int size, int color) {
		DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
		graphics.fillRect(x + width + 1, y + size, size, height - size + 1);
		graphics.fillRect(x + size, y + height + 1, width + 1, size);
	}

	public byte filterKey(int keys) {
		if ((keys & 0x100) != 0) {
			return 0;
		}

		if ((keys & 0xf0) != 0) {
			if (this.pauseRow == 0) {
				return 0;
			}
			return 1;
		}

		if ((keys & ~0x1f0) != 0) {
			++this.pauseRow;
			this.pauseRow &= 1;
			this.frameDone = false;
		}

		return 2;
	}

	public void drawPanelRows(Graphics graphics) {
		graphics.setColor(-1);
		graphics.fillRect(19, 78 + this.pauseRow * 12, 88, 12);
		this.drawStringById(graphics, 195, 63, 79, 4, 1);
		this.drawStringById(graphics, 192, 63, 91, 4, 1);
	}

	void drawTitleBar(Graphics graphics, int x, int y, int width, int height, int border) {
		DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFF848604);
		graphics.fillRect(x, y, width, height + border * 2);
		DirectUtils.getDirectGraphics(graphics).setARGBColor(0xFFC4CA7C);
		graphics.drawLine(x, y - 1, x + width - 1, y - 1);
		graphics.drawLine(x, y + height + border + 1, x + width - 1, y + height + border + 1);
	}

	void setCharFor(int index, StringBuffer buffer, int value, boolean markZero) {
		int code;
		if (markZero) {
			if (value == 0) {
				code = value + 129;
			} else {
				code = value + 176;
			}
		} else {
			code = value + 176;
		}

		buffer.setCharAt(index, (char) code);
	}

	void drawStringById(Graphics graphics, int stringId, int x, int y, int anchor, int color) {
		this.drawText(graphics, this.engine.getString(stringId), x, y, anchor, color);
	}

	void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
		int style = 0;
		int width = this.engine.measureText(text, -2, this.fontSheet, style);
		if (anchor != 0) {
			x = anchor == 4 ? x - (width >> 1) : x - width;
		}

		this.engine.drawText(graphics, text, x, y, -2, this.fontSheet, style,
				GameScreen.instance.getCellPixels(this.fontFrames, color));
	}

	void formatNumber(StringBuffer buffer, int value) {
		int hundreds = value / 100;
		int rest = value - hundreds * 100;
		int tens = rest / 10;
		int ones = rest - tens * 10;
		buffer.setCharAt(0, (char) (hundreds + 176));
		buffer.setCharAt(1, (char) (tens + 176));
		buffer.setCharAt(2, (char) (ones + 176));
	}

	void resetTrail() {
		for (int i = 0; i < 4; ++i) {
			this.copyVector(this.trail[i], this.ballPos);
		}

	}

	void loadGame() {
		System.gc();
		this.engine.gameState[5] = 0;
		int size = GameScreen.instance.readTableValue(6, 2);
		this.animTable = new byte[size >> 16 & 0xffff][size & 0xffff];
		GameScreen.instance.readByteRows(this.animTable, 6);
		this.loadImages();
		this.engine.initSprites(48, 768);
		this.engine.resetSpriteData();
		this.playerSheet = this.engine.registerSprites("9");
		this.fontSheet = this.engine.registerSprites("1");
		this.uiSheet = this.engine.registerSprites("6");
		this.iconSheet = 2;
		this.objectSheet = this.engine.registerSprites("7");
		this.fontFrames = this.engine.registerFrames("8", 944);
		this.uiFrames = this.engine.registerFrames("8", 272);
		this.playerFrames = this.engine.registerFrames("8", 0);
		this.objectFrames = this.engine.registerFrames("8", 1024);
		this.engine.buildParts();
		this.engine.buildFrames();
		this.engine.copyCellRows(this.objectSheet, 6, this.objectFrames, 0);
		if (this.engine.gameState[0] == 0) {
			this.initTraining();
		}

		this.engine.copyCellRows(this.objectSheet, 8, this.objectFrames, 0);
		this.engine.copyCellRows(this.objectSheet, 0, this.objectFrames, 0);
		this.engine.copyCellRows(this.objectSheet, 1, this.objectFrames, 0);
		this.engine.copyCellRows(this.objectSheet, 5, this.objectFrames, 0);
		this.engine.copyCellRows(this.objectSheet, 7, this.objectFrames, 0);
		this.engine.copyCellRows(this.objectSheet, 2, this.objectFrames, 0);
		this.engine.copyCellRows(this.uiSheet, 0, this.uiFrames, 0);
		this.engine.copyCellRows(this.objectSheet, 3, this.objectFrames, 1);
		this.engine.copyCellRows(this.fontSheet, 0, this.fontFrames, 0);
		this.engine.copyCellRows(this.uiSheet, 1, this.uiFrames, 4);
		this.offsetX = 0;
		this.offsetY = 4;
		this.netSprite = this.engine.addSprite(0, this.uiSheet, 0, this.uiFrames, 0);
		this.tossSprite = this.engine.addSprite(0, this.objectSheet, 8, this.objectFrames, 0);
		this.engine.disableSprite(this.tossSprite);
		this.serveSprite = this.engine.addSprite(0, this.objectSheet, 4, this.objectFrames, 1);
		this.engine.disableSprite(this.serveSprite);
		this.cars[0] = new Car();
		this.cars[1] = new Car();
		this.cars[1].action = 0;
		this.cars[0].action = 0;
		this.cars[0].sprite = this.engine.addSprite(0, this.playerSheet, this.animTable[0][1], this.playerFrames,
				this.engine.gameState[5]);
		this.cars[1].sprite = this.engine.addSprite(0, this.playerSheet, this.animTable[0][0], this.playerFrames,
				this.engine.gameState[6]);
		this.cars[0].shadowSprite = this.engine.addSprite(0, this.objectSheet, 1, this.objectFrames, 0);
		this.cars[1].shadowSprite = this.engine.addSprite(0, this.objectSheet, 1, this.objectFrames, 0);
		if (this.engine.gameState[0] == 0) {
			this.engine.disableSprite(this.cars[1].sprite);
			this.engine.disableSprite(this.cars[1].shadowSprite);
		}

		if (this.engine.gameState[6] > 1) {
			this.engine.setSpritePixels(this.cars[1].sprite, this.playerFrames, this.engine.gameState[6]);
		}

		this.trailIndex = 0;

		for (int i = 0; i < 4; ++i) {
			this.trail[i][5] = this.engine.addSprite(0, this.objectSheet, 6, this.objectFrames, 0);
		}

		this.markerSprite = this.engine.addSprite(0, this.objectSheet, 3, this.objectFrames, 0);
		this.engine.disableSprite(this.markerSprite);
		this.resetTransition();
		this.init();
		this.cars[0].isComputer = false;
		this.cars[0].skill = 0;
		this.cars[1].isComputer = true;
		int statIndex = this.engine.gameState[6] * 4;
		this.cars[1].strength = GameScreen.instance.opponentStats[statIndex];
		this.cars[1].accuracy = GameScreen.instance.opponentStats[statIndex + 1];
		this.cars[1].skill = GameScreen.instance.opponentStats[statIndex + 2];
		this.cars[1].reaction = GameScreen.instance.opponentStats[statIndex + 3];
		if (this.engine.gameState[3] == 0) {
			this.setScale(30, 20, 90);
		}

		if (this.engine.gameState[3] == 1) {
			this.setScale(70, 60, 90);
		}

		if (this.engine.gameState[0] == 2) {
			if (this.engine.gameState[19] == 0) {
				this.setSpeedScale(75);
			}

			if (this.engine.gameState[19] == 1) {
				this.setSpeedScale(80);
			}

			if (this.engine.gameState[19] == 2) {
				this.setSpeedScale(85);
			}

			if (this.engine.gameState[19] == 3) {
				this.setSpeedScale(90);
			}

			if (this.engine.gameState[19] == 4) {
				this.setSpeedScale(94);
			}

			if (this.engine.gameState[19] == 5) {
				this.setSpeedScale(98);
			}

			if (this.engine.gameState[19] == 6) {
				this.setSpeedScale(100);
			}
		} else if (this.engine.gameState[0] == 1) {
			this.setSpeedScale(100);
		}

		this.isPaused = false;
		this.frameDone = false;
		this.resultDrawn = false;
		this.leaving = false;
		this.started = false;
		this.resetTrail();
		this.update();
	}

	void setScale(int accuracyPercent, int skillPercent, int reactionPercent) {
		this.cars[1].accuracy = this.cars[1].accuracy * accuracyPercent / 100;
		this.cars[1].skill = this.cars[1].skill * skillPercent / 100;
		this.cars[1].reaction = this.cars[1].reaction * reactionPercent / 100;
	}

	void setSpeedScale(int percent) {
		this.setScale(percent, percent, percent);
	}

	void placeSprite(int sprite, int[] point) {
		this.project(point);
		this.engine.setSpriteBounds(sprite, point[3], point[4], point[2]);
	}

	void placeShadow(int sprite, int[] point) {
		int[] ground = new int[5];
		ground[0] = point[0];
		ground[1] = 0;
		ground[2] = point[2];
		this.project(ground);
		this.engine.setSpriteBounds(sprite, ground[3], ground[4], Integer.MAX_VALUE);
	}

	void drawMeter(Graphics graphics, int x, int y, int meter) {
		int color;
		if (meter > 128000) {
			meter = 0;
			color = 0x8888FF;
		} else {
			color = 0x800000;
		}

		int height = 20 - (10 * meter >> 16);
		int top = y - 22;
		this.engine.drawPart(graphics, x, top, this.engine.getSheetFirstFrame(this.iconSheet) + 3, 0,
				GameScreen.instance.getCellPixels(this.uiFrames, 3));
		graphics.setColor(color);
		graphics.fillRect(x + 1, top + 1, 6, height);
	}

	void render(Graphics graphics) {
		if (this.started) {
			if (this.isPaused) {
				if (!this.frameDone) {
					this.frameDone = true;
					this.drawCourt(graphics);
					this.engine.drawSprites(graphics);
					this.drawStatus(graphics);
				} else {
					this.drawPanelRows(graphics);
				}
			} else if (!this.leaving && !this.abandoned) {
				this.drawCourt(graphics);
				if (this.engine.gameState[0] != 0) {
					for (int i = 0; i < 2; ++i) {
						this.drawPlayer(graphics, i);
					}
				} else {
					this.drawPlayer(graphics, 0);
					this.drawTarget(graphics);
				}

				for (int i = 0; i < this.ballCount; ++i) {
					this.balls[i].draw(graphics);
				}

				int[] origin = new int[5];
				origin[0] = 0;
				origin[1] = 0;
				origin[2] = 0;
				this.placeSprite(this.netSprite, origin);

				for (int i = 0; i < 4; ++i) {
					if (this.active.params[11] != 0) {
						this.engine.disableSprite(this.trail[i][5]);
					} else {
						this.engine.enableSprite(this.trail[i][5]);
						this.placeSprite(this.trail[i][5], this.trail[i]);
					}
				}

				if (this.engine.isSpriteStopped(this.markerSprite)) {
					this.engine.disableSprite(this.markerSprite);
				} else {
					this.placeSprite(this.markerSprite, this.markerPos);
				}

				this.engine.drawSprites(graphics);
				this.drawTransition(graphics);
				int previous = this.trailIndex - 1;
				if (previous <= 0) {
					previous += 4;
				}

				for (int axis = 0; axis < 3; ++axis) {
					this.trail[this.trailIndex][axis] = (this.trail[previous][axis] + this.ballPos[axis]) / 2;
					this.trail[this.trailIndex + 1][axis] = this.ballPos[axis];
				}

				this.trailIndex += 2;
				if (this.trailIndex >= 4) {
					this.trailIndex -= 4;
				}
			} else if (!this.resultDrawn) {
				this.resultDrawn = true;
				this.drawCourt(graphics);
				this.engine.drawSprites(graphics);
				this.drawHud(graphics);
			}
		} else if (this.engine.inputEnabled) {
			this.started = true;
		}

	}

	byte update() {
		this.ballPos = this.active.pos;
		if (!this.started) {
			return 0;
		}

		int held = this.engine.heldKeys;
		int pressed = this.engine.pressedKeys;
		if (!this.isPaused && !this.abandoned && !this.leaving) {
			this.updateLogic(pressed);
			this.offsetX = 0;
			this.offsetY = 4;
			if (this.engine.gameState[0] == 0) {
				this.updateCameraPos(this.cars[0].pos, true);
			} else if (this.cars[0].role == 7) {
				this.updateCameraPos(this.cars[0].pos, true);
			} else if (this.cars[1].role == 7) {
				this.updateCameraPos(this.cars[1].pos, true);
			} else {
				this.updateCameraPos(this.ballPos, false);
			}

			if (this.engine.gameState[0] != 0) {
				if (this.rallyActive) {
					if (this.cars[1].isComputer) {
						this.playComputer(this.cars[1]);
					} else {
						this.applyInput(held, pressed, this.cars[1]);
					}

					if (this.cars[0].isComputer) {
						this.playComputer(this.cars[0]);
					} else {
						this.applyInput(held, pressed, this.cars[0]);
					}
				}
			} else {
				this.applyInput(held, pressed, this.cars[0]);
			}

			if (this.cars[0].action != 4 && this.cars[1].action != 4 && this.cars[1].action != 5) {
				this.engine.disableSprite(this.serveSprite);
			} else {
				this.engine.enableSprite(this.serveSprite);
				this.placeSprite(this.serveSprite, this.cars[0].pos);
			}

			if (this.engine.gameState[0] != 0) {
				for (int i = 0; i < 2; ++i) {
					this.updateCar(i);
				}
			} else {
				this.updateCar(0);
				this.updateTarget();
			}

			this.engine.updateSprites();

			for (int i = 0; i < this.ballCount; ++i) {
				this.balls[i].step();
			}

			this.updateTransition();
			if ((pressed & 0x180) != 0) {
				this.pause();
			}

			return 0;
		}

		if (this.isPaused) {
			byte selection = this.filterKey(pressed);
			if (selection == 0) {
				this.isPaused = false;
				this.engine.setSpritesHidden(false);
			} else if (selection == 1) {
				this.abandoned = true;
				this.isPaused = false;
				this.engine.gameState[32] = 2;
				this.engine.startTimer(4000);
			}

			return 0;
		}

		if (this.abandoned && this.resultDrawn) {
			return 1;
		}

		if (this.winnerSide == 0) {
			this.engine.gameState[32] = 0;
		} else {
			this.engine.gameState[32] = 1;
		}

		this.engine.startTimer(4000);
		return 1;
	}

	void drawPlayer(Graphics graphics, int index) {
		this.placeShadow(this.cars[index].shadowSprite, this.cars[index].pos);
		this.placeSprite(this.cars[index].sprite, this.cars[index].pos);
		if (this.cars[index].showMeter) {
			this.drawMeter(graphics, this.cars[index].pos[3] + 10, this.cars[index].pos[4], this.cars[index].meter);
		}

	}

	void updateCar(int index) {
		this.cars[index].update();
		this.animateCar(this.cars[index]);
		if (this.cars[index].flashing && (this.cars[index].flashTimer & 3) == 0) {
			this.engine.tintSprite(this.cars[index].sprite, 0xFFFFFF);
		} else {
			this.engine.restoreSpriteColor(this.cars[index].sprite);
		}

		++this.cars[index].flashTimer;
		if (this.cars[index].action == 5) {
			this.cars[index].meter += 2909 + this.cars[index].meterSpeed;
			this.cars[index].meterSpeed += 484;
			if (this.cars[index].meter > 128000) {
				this.cars[index].serveType = 1;
				this.cars[index].action = 6;
			}
		}

	}

	void pause() {
		if (this.leaving) {
			return;
		}

		if (!this.started) {
			return;
		}

		if (this.isPaused) {
			return;
		}

		this.frameDone = false;
		this.isPaused = true;
		this.pauseRow = 0;
		this.engine.setSpritesHidden(true);
	}

	void resetTransition() {
		this.transPhase = 0;
		this.hideOnEnd = true;
		this.fadeOut = false;
		this.initLabels();
	}

	int labelX(int index, int align, int margin) {
		int halfWidth = this.engine.getNamedSpriteWidth(this.labelIds[index]) >> 1;
		return align == 0 ? halfWidth + margin : 128 - halfWidth - margin;
	}

	void setLabel(int index, String text, int align) {
		this.engine.setSpriteName(this.labelIds[index], text);
		this.engine.setSpriteAlign(this.labelIds[index], (byte) align);
	}

	void showLabel(int index, int x, int y, int row, int time, boolean hide, boolean fade) {
		this.transPhase = 5;
		this.hideOnEnd = hide;
		this.timer = 0;
		this.promptTime = time;
		this.fadeOut = fade;
		this.engine.setSpriteBounds(this.labelIds[index], x,
				y + row * this.engine.getNamedSpriteHeight(this.labelIds[index]), -32768);
		this.engine.enableSprite(this.labelIds[index]);
	}

	void showResult(String top, String bottom, int hold, boolean horizontal) {
		if (this.transPhase == 0) {
			this.transPhase = 1;
			this.transTimer = 0;
			this.timer = 0;
			this.hideOnEnd = true;
			this.horizontal = horizontal;
			this.holdTime = hold;
			this.engine.setSpriteName(this.labelIds[0], top);
			this.engine.setSpriteName(this.labelIds[1], bottom);
			this.engine.setSpriteAlign(this.labelIds[0], (byte) 10);
			this.engine.setSpriteAlign(this.labelIds[1], (byte) 10);
			short height = this.engine.getNamedSpriteHeight(this.labelIds[1]);
			int travel;
			if (horizontal) {
				short topWidth = this.engine.getNamedSpriteWidth(this.labelIds[0]);
				short bottomWidth = this.engine.getNamedSpriteWidth(this.labelIds[1]);
				this.topX = -(topWidth >> 1);
				this.bottomX = 128 + (bottomWidth >> 1);
				this.topY = 64;
				this.bottomY = 64 + height;
				travel = 64 - this.topX;
			} else {
				this.topX = 64;
				this.bottomX = 64;
				this.topY = 0;
				this.bottomY = 128 + height;
				travel = 64 - this.topY;
			}

			this.engine.setSpriteBounds(this.labelIds[0], this.topX, this.topY, -32768);
			this.engine.setSpriteBounds(this.labelIds[1], this.bottomX, this.bottomY, -32768);
			this.engine.enableSprite(this.labelIds[0]);
			this.engine.enableSprite(this.labelIds[1]);
			this.spreadX = (travel << 8) / 40 + 12;
			int bottomTravel;
			if (horizontal) {
				bottomTravel = this.bottomX - 64;
			} else {
				bottomTravel = this.bottomY - 64 - height;
			}

			this.spreadY = (bottomTravel << 8) / 40 + 12;
		}

	}

	void setTransPhase(int phase) {
		this.transPhase = phase;
		this.promptTime = 0;
		this.timer = 0;
	}

	void updateTransition() {
		switch (this.transPhase) {
			case 1: {
				byte arrived = 0;
				int first;
				int second;
				int screen;
				short lift;
				if (this.horizontal) {
					first = this.topX;
					second = this.bottomX;
					screen = 128;
					lift = 0;
				} else {
					first = this.topY;
					second = this.bottomY;
					screen = 128;
					lift = this.engine.getNamedSpriteHeight(this.labelIds[1]);
				}

				int newFirst = first + this.easedStep(this.spreadX);
				if (newFirst >= screen >> 1) {
					newFirst = screen >> 1;
					++arrived;
				}

				int newSecond = second - this.easedStep(this.spreadY);
				if (newSecond <= (screen >> 1) + lift) {
					newSecond = (screen >> 1) + lift;
					++arrived;
				}

				this.transTimer += 256;
				if (arrived == 2) {
					this.transPhase = 2;
				}

				if (this.horizontal) {
					this.topX = newFirst;
					this.bottomX = newSecond;
					break;
				}

				this.topY = newFirst;
				this.bottomY = newSecond;
				break;
			}
			case 2:
				if (this.holdTime > 0) {
					++this.timer;
					if (this.timer > this.holdTime) {
						this.timer = 0;
						this.transPhase = 3;
					}
				}
				break;
			case 3:
				if (this.horizontal) {
					this.topX += this.easedStep(this.spreadX);
					this.bottomX -= this.easedStep(this.spreadY);
				} else {
					this.topY -= this.easedStep(this.spreadX);
					this.bottomY += this.easedStep(this.spreadY);
				}

				this.transTimer -= 256;
				if (this.transTimer <= 0) {
					this.endTransition(this.hideOnEnd);
				}
				break;
			case 5:
				if (this.promptTime > 0) {
					++this.timer;
					if (this.timer > this.promptTime) {
						if (!this.fadeOut) {
							this.endTransition(this.hideOnEnd);
							break;
						}

						this.transPhase = 6;
						this.timer = 0;
					}
				}
				break;
			case 6:
				this.promptTime = 0;
				this.timer += 2;
				if (this.timer < 16) {
					for (int i = 0; i < 4; ++i) {
						this.engine.setSpriteColorMode(this.labelIds[i], (byte) this.timer);
					}
					break;
				}

				this.endTransition(this.hideOnEnd);
				break;
			default:
				break;
		}

	}

	// Eased step for the sliding labels, driven by transTimer
	int easedStep(int speed) {
		return (speed * this.transTimer >> 8) - (12 * (this.transTimer * this.transTimer >> 8) >> 8) >> 8;
	}

	void initLabels() {
		for (int i = 0; i < 4; ++i) {
			this.labelIds[i] = this.engine.addNamedSprite(this.fontSheet, 0, " ", 0);
			this.engine.setSpritePixels(this.labelIds[i], this.fontFrames, 0);
			this.engine.disableSprite(this.labelIds[i]);
		}

	}

	void drawTransition(Graphics graphics) {
		if (this.transPhase == 0) {
			return;
		}

		if (this.transPhase >= 1 && this.transPhase <= 3) {
			this.engine.setSpriteBounds(this.labelIds[0], this.topX, this.topY, -32768);
			this.engine.setSpriteBounds(this.labelIds[1], this.bottomX, this.bottomY, -32768);
		}
	}

	void endTransition(boolean hide) {
		if (hide) {
			for (int i = 0; i < 4; ++i) {
				this.engine.disableSprite(this.labelIds[i]);
			}
		}

		for (int i = 0; i < 4; ++i) {
			this.engine.setSpriteColorMode(this.labelIds[i], (byte) 0);
			this.engine.restoreSpriteColor(this.labelIds[i]);
		}

		this.timer = 0;
		this.transTimer = 0;
		this.transPhase = 0;
	}

	public RaceScene() {
	}

	public void start() {
		this.engine = GameScreen.instance;
		this.loadGame();
	}

	public byte tick() {
		return this.update();
	}

	public void paint(Graphics graphics) {
		this.render(graphics);
	}

	class Opponent {
		int[] sprites = new int[4];
		int[] markPos = new int[5];
		int[] pos = new int[5];
		int[] prevPos = new int[5];
		int[] origin = new int[5];
		int[] landing = new int[5];
		int[] params = new int[12];
		public boolean inPlay;

		void setupSprites(int bounce) {
			this.inPlay = false;
			this.sprites[1] = RaceScene.this.engine.addSprite(0, RaceScene.this.objectSheet, 5,
					RaceScene.this.objectFrames, 0);
			this.sprites[0] = RaceScene.this.engine.addSprite(0, RaceScene.this.objectSheet, 8,
					RaceScene.this.objectFrames, 0);
			this.sprites[2] = RaceScene.this.engine.addSprite(0, RaceScene.this.objectSheet, 7,
					RaceScene.this.objectFrames, 0);
			this.sprites[3] = RaceScene.this.engine.addSprite(0, RaceScene.this.objectSheet, 0,
					RaceScene.this.objectFrames, 0);
			RaceScene.this.engine.disableSprite(this.sprites[3]);
			if (RaceScene.this.engine.gameState[3] == 0) {
				this.params[1] = 171;
			}

			if (RaceScene.this.engine.gameState[3] == 1) {
				this.params[1] = 185;
			}

			if (RaceScene.this.engine.gameState[3] == 2) {
				this.params[1] = 220;
			}

			this.clear(this.markPos);
			this.clear(this.pos);
			this.clear(this.prevPos);
			this.clear(this.origin);
			this.clear(this.landing);
			RaceScene.this.bounceFactor = bounce;
			this.params[0] = bounce;
			this.hide();
		}

		void clear(int[] vector) {
			vector[0] = 0;
			vector[1] = 0;
			vector[2] = 0;
			vector[3] = 0;
			vector[4] = 0;
		}

		void launch(int mode, int height, int[] from, int[] to) {
			RaceScene.this.copyVector(this.pos, from);
			RaceScene.this.copyVector(this.origin, from);
			this.params[2] = from[2];
			RaceScene.this.contactZ = to[2];
			this.params[4] = 0;
			this.retarget(mode, height, to);
			this.params[11] = 0;
			RaceScene.this.engine.enableSprite(this.sprites[0]);
			RaceScene.this.engine.enableSprite(this.sprites[2]);
		}

		void retarget(int mode, int value, int[] to) {
			int dx = to[0] - this.pos[0];
			int dz = to[2] - this.pos[2];
			RaceScene.this.copyVector(this.landing, to);
			int dist = RaceScene.this.approxDistance(dx, dz);
			if (mode == 0) {
				this.params[3] = (dist << 8) / value;
			} else {
				this.params[3] = 1;
				if (value != this.origin[1]) {
					this.params[3] = (value * 2 - this.origin[1] << 8) / 85;
					int magnitude;
					if (this.params[3] < 0) {
						magnitude = -this.params[3];
					} else {
						magnitude = this.params[3];
					}

					int root = RaceScene.this.isqrt(magnitude << 8);
					if (this.params[3] < 0) {
						this.params[3] = -root;
					} else {
						this.params[3] = root;
					}
				}
			}

			this.params[5] = (dx << 8) / RaceScene.this.abs(this.params[3]);
			this.params[6] = (dz << 8) / RaceScene.this.abs(this.params[3]);
			this.params[7] = (170 * this.params[3] >> 1 >> 8) - (this.origin[1] << 8) / this.params[3];
			this.params[10] = 0;
			RaceScene.this.project(this.landing);
			RaceScene.this.engine.enableSprite(this.sprites[1]);
			RaceScene.this.bounces = 0;
		}

		void step() {
			if (this.params[11] == 0) {
				RaceScene.this.copyVector(this.prevPos, this.pos);
				this.pos[0] = this.origin[0] + (this.params[5] * this.params[4] >> 8);
				this.pos[2] = this.origin[2] + (this.params[6] * this.params[4] >> 8);
				this.params[8] = this.params[7] - (170 * this.params[4] >> 8);
				int timeSquared = this.params[4] * this.params[4] >> 8;
				this.pos[1] = this.origin[1] + (this.params[7] * this.params[4] >> 8) - (170 * timeSquared >> 9);
				if (this.params[9] < this.pos[1]) {
					this.params[9] = this.pos[1];
				}

				if (this.hitsNet(0, 3840)) {
					this.projectAhead();
				}

				if (this.hitsNet(38400, 128000)) {
					this.params[6] -= this.params[6] >> 2;
					this.projectAhead();
				}

				if (this.pos[0] < -51200 || this.pos[0] > 51200 || this.pos[2] < -51200) {
					if (RaceScene.this.engine.gameState[0] == 0) {
						if (this.inPlay && RaceScene.this.events[4][0]) {
							RaceScene.this.events[4][1] = true;
						}
					} else if (RaceScene.this.events[4][0]) {
						RaceScene.this.events[4][1] = true;
					}

					this.hide();
				}

				this.handleGround();
				if (this.params[5] != 0 || this.params[6] != 0 || this.params[7] != 0) {
					this.params[4] += this.params[1];
				}
			}

		}

		boolean hitsNet(int z, int height) {
			boolean crossed = false;
			if (this.params[6] > 0 && this.prevPos[2] < z && this.pos[2] > z) {
				crossed = true;
			}

			if (this.params[6] < 0 && this.prevPos[2] > z && this.pos[2] < z) {
				crossed = true;
			}

			if (crossed && this.prevPos[1] < height && this.pos[1] < height) {
				if (this.params[6] < 0) {
					this.pos[2] = z + 256;
				} else {
					this.pos[2] = z - 256;
				}

				this.params[4] = 0;
				this.params[6] = -(this.params[6] >> 2);
				this.params[5] = this.params[5] >> 2;
				RaceScene.this.copyVector(this.origin, this.pos);
				if (RaceScene.this.engine.gameState[0] == 0) {
					if (RaceScene.this.active.inPlay && RaceScene.this.events[3][0]) {
						RaceScene.this.events[3][1] = true;
					}
				} else if (RaceScene.this.events[3][0]) {
					RaceScene.this.events[3][1] = true;
				}

				if (this.params[10] == 0) {
					RaceScene.this.engine.playSound(-1);
				}

				++this.params[10];
				RaceScene.this.engine.disableSprite(this.sprites[1]);
				if (RaceScene.this.engine.gameState[0] != 0) {
					RaceScene.this.cars[0].setRole(0);
					RaceScene.this.cars[1].setRole(0);
				}

				return true;
			}

			return false;
		}

		void handleGround() {
			if (this.pos[1] < 0) {
				RaceScene.this.copyVector(this.pos, this.landing);
				this.pos[1] = 0;
				this.params[4] = 0;
				RaceScene.this.copyVector(this.origin, this.pos);
				int[] drift = new int[3];
				this.computeDrift(drift, this.params[0], this.params[5], this.params[6], this.params[8]);
				this.params[5] -= drift[0];
				this.params[6] -= drift[1];
				this.params[7] = drift[2];
				if (this.params[9] <= 512) {
					this.params[7] = 0;
					if (RaceScene.this.engine.gameState[0] != 0) {
						RaceScene.this.bounces = 2;
					}
				}

				this.projectAhead();
				if (RaceScene.this.engine.gameState[0] == 0) {
					if (this.inPlay && RaceScene.this.events[0][0]) {
						RaceScene.this.events[0][1] = true;
					}
				} else if (RaceScene.this.events[0][0]) {
					RaceScene.this.events[0][1] = true;
				}

				RaceScene.this.engine.markSpriteDirty(this.sprites[3]);
				RaceScene.this.copyVector(this.markPos, this.pos);
				this.markPos[1] = 0;
				RaceScene.this.engine.enableSprite(this.sprites[3]);
				if (this.params[10] == 0) {
					RaceScene.this.engine.playSound(-1);
				}

				++this.params[10];
				RaceScene.this.engine.disableSprite(this.sprites[1]);
				this.params[9] = 0;
			}

			if (this.pos[1] < 0) {
				this.pos[1] = 0;
			}

		}

		void computeDrift(int[] out, int bounce, int vx, int vz, int vy) {
			out[0] = vx * (bounce * 220 >> 8) >> 8;
			out[1] = vz * (bounce * 220 >> 8) >> 8;
			out[2] = -(vy - (vy * bounce >> 8));
		}

		void projectAhead() {
			this.params[3] = (this.params[7] << 8) / 170 << 1;
			this.landing[0] = this.pos[0] + (this.params[5] * this.params[3] >> 8);
			this.landing[1] = 0;
			this.landing[2] = this.pos[2] + (this.params[6] * this.params[3] >> 8);
		}

		void draw(Graphics graphics) {
			if (RaceScene.this.engine.isSpriteStopped(this.sprites[3])) {
				RaceScene.this.engine.disableSprite(this.sprites[3]);
			} else {
				RaceScene.this.project(this.markPos);
				RaceScene.this.engine.setSpriteBounds(this.sprites[3], this.markPos[3], this.markPos[4], this.markPos[2]);
			}

			if (this.params[11] == 0) {
				RaceScene.this.project(this.pos);
				RaceScene.this.engine.setSpriteBounds(this.sprites[0], this.pos[3], this.pos[4], this.pos[2]);
				RaceScene.this.placeShadow(this.sprites[2], this.pos);
				RaceScene.this.project(this.landing);
				RaceScene.this.engine.setSpriteBounds(this.sprites[1], this.landing[3], this.landing[4],
						this.landing[2] + 65535);
			}

		}

		void setBounce(int bounce) {
			this.params[0] = bounce;
		}

		void hide() {
			this.clear(this.pos);
			this.params[4] = 0;
			this.params[5] = 0;
			this.params[6] = 0;
			this.params[7] = 0;
			this.params[8] = 0;
			this.params[9] = 0;
			this.params[10] = 0;
			RaceScene.this.engine.disableSprite(this.sprites[0]);
			RaceScene.this.engine.disableSprite(this.sprites[1]);
			RaceScene.this.engine.disableSprite(this.sprites[2]);
			RaceScene.this.engine.disableSprite(this.sprites[3]);
			this.params[11] = 1;
		}
	}

	class Car {
		public int lateral;
		public int longitudinal;
		public int scaleX;
		public int scaleZ;
		public int lateralKick;
		public int longKick;
		public int dispX;
		public int dispY;
		public int[] pos;
		public int accuracy;
		public int strength;
		public int skill;
		public int reaction;
		public int delay;
		public int action;
		public int frame;
		public int stroke;
		public int shotHeight;
		public boolean intercepting;
		public int steps;
		public int charge;
		public int direction;
		public byte serveType;
		public boolean repeatShot;
		public int lastShot;
		public int moveMode;
		public int side;
		public int serveSide;
		public int role;
		public int meter;
		public boolean showMeter;
		public int meterSpeed;
		public int[] target;
		public int arriveRange;
		public int sprite;
		public int shadowSprite;
		public boolean flashing;
		public byte flashTimer;
		public boolean isComputer;
		public boolean letGo;

		Car() {
			this.pos = new int[5];
			this.target = new int[5];
			this.resetMode();
			this.action = 0;
		}

		public void stop() {
			this.dispY = 0;
			this.dispX = 0;
			this.lateral = 0;
			this.longitudinal = 0;
			this.longKick = 0;
			this.lateralKick = 0;
			this.frame = -1;
		}

		public void steerToTarget() {
			this.setScaleFrom(this.target[0] - this.pos[0], this.target[2] - this.pos[2]);
			this.moveMode = 1;
		}

		public void resetMode() {
			this.scaleZ = 256;
			this.scaleX = 256;
			this.moveMode = 0;
			this.setFlashing(false);
		}

		void setScaleFrom(int dx, int dz) {
			if (dx < 0) {
				dx = -dx;
			}

			if (dz < 0) {
				dz = -dz;
			}

			if (dx > dz) {
				this.scaleZ = (dz << 8) / dx;
				this.scaleX = 256;
			} else if (dz > dx) {
				this.scaleX = (dx << 8) / dz;
				this.scaleZ = 256;
			} else if (dx == 0) {
				this.scaleZ = 0;
				this.scaleX = 0;
			} else {
				this.scaleZ = 256;
				this.scaleX = 256;
			}

		}

		public void setRole(int role) {
			if (this.role == 0 && role == 0) {
				return;
			}

			this.role = role;
			switch (this.role) {
				case 0:
					this.resetMode();
					if (this.isComputer) {
						int dist = RaceScene.this.distance(RaceScene.this.active.landing, RaceScene.this.cars[0].pos);
						if (RaceScene.this.abs(RaceScene.this.active.landing[2]) < 16384) {
							dist = 0;
						}

						int limit;
						if (dist > 14080 && RaceScene.this.shotCount > 2) {
							limit = 5670;
							this.arriveRange = 2560;
						} else {
							limit = 18905;
							this.arriveRange = 5120;
						}

						this.target[0] = RaceScene.this.active.landing[0] / 2;
						if (RaceScene.this.abs(this.pos[2]) > limit) {
							this.target[2] = this.side == 0 ? limit : -limit;
						}
					}
					break;
				case 1: {
					int serveX = this.randomServeX();
					this.role = 7;
					this.action = 4;
					this.serveSide = 0;
					this.stroke = 0;
					this.stop();
					this.resetMode();
					if (this.side == 0) {
						this.pos[0] = serveX;
						this.pos[2] = 24576;
					} else {
						this.pos[0] = -serveX;
						this.pos[2] = -24576;
					}

					this.target[0] = this.pos[0];
					this.target[2] = this.pos[2];
					break;
				}
				case 2: {
					int serveX = this.randomServeX();
					this.serveSide = 1;
					this.stroke = 0;
					this.role = 7;
					this.action = 4;
					this.stop();
					this.resetMode();
					if (this.side == 0) {
						this.pos[0] = -serveX;
						this.pos[2] = 24576;
					} else {
						this.pos[0] = serveX;
						this.pos[2] = -24576;
					}

					this.target[0] = this.pos[0];
					this.target[2] = this.pos[2];
					break;
				}
				case 3:
					this.setRole(1);
					this.snapToServePos();
					this.role = 0;
					this.action = 0;
					this.stop();
					this.resetMode();
					break;
				case 4:
					this.setRole(2);
					this.snapToServePos();
					this.role = 0;
					this.action = 0;
					this.stop();
					this.resetMode();
					break;
				case 5: {
					this.letGo = false;
					this.lastShot = 0;
					this.repeatShot = false;
					RaceScene.this.choosePath(RaceScene.this.active, this, 3840, 11520, 3840);
					if (this.isComputer) {
						int ratio = 56320 / RaceScene.this.active.params[1];
						this.delay = (100 - this.reaction) * 26 * 256 / 100;
						if ((this.delay & 0x80) != 0) {
							this.delay += 256;
						}

						this.delay >>= 8;
						this.delay = this.delay * ratio >> 8;
						if (RaceScene.this.serving
								&& RaceScene.this.cars[RaceScene.this.striker ^ 1].serveType == 2
								&& RaceScene.this.engine.random.nextInt() % 3 == 0) {
							this.letGo = true;
						}
					}

					if (this.ahead(RaceScene.this.chosenPath[2], this.pos[2])) {
						RaceScene.this.checkLane(RaceScene.this.active, 65536, this.pos);
						if (!this.isComputer || RaceScene.this.interceptPoint[1] < 12288) {
							RaceScene.this.chosenPath = RaceScene.this.interceptPoint;
						}
					}

					RaceScene.this.copyVector(this.target, RaceScene.this.chosenPath);
					this.arriveRange = 7424;
					this.resetMode();
					break;
				}
				case 6:
					this.action = 0;
					this.setRole(0);
					break;
				default:
					break;
			}
		}

		void snapToServePos() {
			if (this.isComputer) {
				int x = 8496;
				if (this.pos[0] < 0) {
					x = -x;
				}

				this.pos[0] = x;
			}
		}

		int randomServeX() {
			if (this.isComputer) {
				int x = RaceScene.this.abs(RaceScene.this.engine.random.nextInt() % 11328);
				if (x < 1280) {
					x = 1280;
				}

				return x;
			}

			return 5664;
		}

		public void setSide(int side) {
			this.side = side;
			this.frame = -1;
		}

		public void nudge(int dir) {
			switch (dir) {
				case 0:
					this.lateralKick = -207;
					this.lateral += this.lateralKick;
					if (this.lateral < -814) {
						this.lateral = -814;
					}
					break;
				case 1:
					this.lateralKick = 207;
					this.lateral += this.lateralKick;
					if (this.lateral > 814) {
						this.lateral = 814;
					}
					break;
				case 2:
					this.longKick = 207;
					this.longitudinal += this.longKick;
					if (this.longitudinal > 814) {
						this.longitudinal = 814;
					}
					break;
				case 3:
					this.longKick = -207;
					this.longitudinal += this.longKick;
					if (this.longitudinal < -814) {
						this.longitudinal = -814;
					}
					break;
				default:
					break;
			}

			this.action = 1;
		}

		public void setFlashing(boolean flashing) {
			this.flashTimer = 0;
			this.flashing = flashing;
		}

		public boolean ahead(int z, int ownZ) {
			return this.side == 0 ? z > ownZ + 1024 : z < ownZ - 1024;
		}

		public void startSwing(int[] point) {
			this.action = 2;
			if (point[1] >= 10240) {
				this.stroke = 3;
				RaceScene.this.engine.setSpriteFrame(this.sprite, RaceScene.this.playerSheet,
						RaceScene.this.animTable[22][this.side]);
			} else if (point[0] >= this.pos[0]) {
				this.stroke = 2;
				RaceScene.this.engine.setSpriteFrame(this.sprite, RaceScene.this.playerSheet,
						RaceScene.this.animTable[19][this.side]);
			} else {
				this.stroke = 1;
				RaceScene.this.engine.setSpriteFrame(this.sprite, RaceScene.this.playerSheet,
						RaceScene.this.animTable[16][this.side]);
			}

		}

		public void swing(int height) {
			if (this.action != 0 && this.action != 1) {
				return;
			}

			this.shotHeight = height;
			this.intercepting = false;
			if (RaceScene.this.withinRange(7424, this.pos, this.target) && !this.letGo) {
				this.startSwing(this.target);
				if (!this.ahead(RaceScene.this.ballPos[2], this.target[2])) {
					RaceScene.this.checkLane(RaceScene.this.active, 65280, this.pos);
					this.steps = ((RaceScene.this.interceptPoint[3] << 8) / 192 >> 8) + 2;
					if (this.steps <= 0) {
						this.steps = 1;
					}

					if (this.target[1] <= 12288) {
						this.intercepting = true;
						if (this.stroke == 2) {
							this.target[0] -= 3840;
						} else if (this.stroke == 1) {
							this.target[0] += 3840;
						}

						this.stop();
						if (this.steps > 6) {
							this.steps = 6;
						}

						RaceScene.this.engine.setSpriteSpeed(this.sprite,
								(RaceScene.this.engine.getSpriteFrameCount(this.sprite) << 8) / this.steps * 192 >> 8);
						this.moveMode = 2;
						this.charge = 0;
					} else {
						this.moveMode = 3;
					}
				} else {
					this.moveMode = 3;
				}
			} else if (RaceScene.this.checkLane(RaceScene.this.active, 6400, this.pos) && !this.letGo) {
				RaceScene.this.copyVector(this.target, RaceScene.this.interceptPoint);
				this.swing(height);
			} else {
				this.startSwing(RaceScene.this.ballPos);
				this.moveMode = 3;
			}
		}

		public void update() {
			if (this.role == 5) {
				int range;
				if (this.isComputer) {
					range = 7424;
				} else {
					range = 3584;
				}

				if (RaceScene.this.checkLane(RaceScene.this.active, range, this.pos)) {
					if (!RaceScene.this.inReach) {
						RaceScene.this.contactZ = RaceScene.this.active.pos[2];
						RaceScene.this.inReach = true;
					}
				} else {
					RaceScene.this.inReach = false;
				}
			}

			if (this.moveMode == 1 && this.role == 5 && this.ahead(RaceScene.this.ballPos[2], this.pos[2])) {
				this.resetMode();
			}

			if (this.moveMode == 1) {
				if (!RaceScene.this.withinRange(this.arriveRange, this.pos, this.target)) {
					if (this.target[0] < this.pos[0]) {
						this.nudge(0);
					} else if (this.target[0] > this.pos[0]) {
						this.nudge(1);
					}

					if (this.target[2] < this.pos[2]) {
						this.nudge(3);
					} else if (this.target[2] > this.pos[2]) {
						this.nudge(2);
					}
				} else {
					this.resetMode();
					if (this.lateralKick > 0) {
						this.nudge(1);
					}

					if (this.lateralKick < 0) {
						this.nudge(0);
					}

					if (this.longKick > 0) {
						this.nudge(2);
					}

					if (this.longKick < 0) {
						this.nudge(3);
					}
				}
			}

			if (this.moveMode == 2) {
				if (!RaceScene.this.withinRange(256, this.pos, this.target)) {
					int stepX = (this.target[0] - this.pos[0]) / this.steps;
					int stepZ = (this.target[2] - this.pos[2]) / this.steps;
					this.pos[0] += stepX;
					this.pos[2] += stepZ;
				}

				++this.charge;
				if (this.charge > 8) {
					this.charge = 8;
				}
			}

			if (this.moveMode != 2) {
				if (this.lateral > 0) {
					this.lateral -= 112;
					if (this.lateral < 0) {
						this.lateral = 0;
					}
				}

				if (this.lateral < 0) {
					this.lateral += 112;
					if (this.lateral > 0) {
						this.lateral = 0;
					}
				}

				if (this.longitudinal > 0) {
					this.longitudinal -= 112;
					if (this.longitudinal < 0) {
						this.longitudinal = 0;
					}
				}

				if (this.longitudinal < 0) {
					this.longitudinal += 112;
					if (this.longitudinal > 0) {
						this.longitudinal = 0;
					}
				}

				this.dispX = this.lateral * this.scaleX >> 8;
				this.dispY = this.longitudinal * this.scaleZ >> 8;
				this.pos[0] += this.dispX;
				this.pos[2] += this.dispY;
			}

			if (this.role == 7) {
				this.pos[2] = 24576;
				this.pos[0] = RaceScene.this.clamp(RaceScene.this.abs(this.pos[0]), 1024, 11328);
				if ((this.serveSide ^ this.side) == 1) {
					this.pos[0] = -this.pos[0];
				}

				if (this.side == 1) {
					this.pos[2] = -this.pos[2];
				}
			} else {
				if (this.side == 0) {
					this.pos[2] = RaceScene.this.clamp(this.pos[2], 1024, 32256);
				} else {
					this.pos[2] = RaceScene.this.clamp(this.pos[2], -32256, -1024);
				}

				this.pos[0] = RaceScene.this.clamp(this.pos[0], -17664, 17664);
			}

		}
	}

}
