/*
 * Runs every screen of a touch-and-keypad fighting game as one state machine keyed on
 * GameBase.state. The key handlers turn device codes into small key numbers in currentKey and
 * pressedKey. Each render call draws the current state and acts on those keys, and it moves to
 * another state through changeState or setState. enterState receives a state number and loads the
 * images, text and scripts that state's screen reads. The fight states run the script, actors,
 * camera and effects each frame, then draw the actors sorted by depth. drawSelect runs the
 * character pick screens for states 23 to 25.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game-specific screen on top of GameBase. Nearly all shared state, such as keys, the player,
 * timers and unlock flags, lives in inherited fields reached through super and GameBase statics.
 * The private fields at the end hold only what this screen's own states use.
 */
public final class FightScreen extends GameBase {
	/**
	 * Reads the packaged configuration into inherited fields, builds the purchasable menu items,
	 * loads the first sprite and language text, and exports starting values to the script engine.
	 * The unlock variables near the end are read after loadSettings has run, so they carry
	 * whatever that call left in the unlock flags.
	 */
	public FightScreen() {
		setFullScreenMode(true);

		// Three images for the bottom strip of the fight screen. In state 3, index 2 is drawn at
		// the bottom left, and indexes 0 and 1 take turns at the bottom right.
		addImages = new Image[3];
		for (int i = 0; i < addImages.length; i++) {
			addImages[i] = loadImage("add_" + i + ".png");
		}

		// Every config value below is copied out at once, and config is still used afterwards for
		// the menu item texts.
		ResourceLoader config = new ResourceLoader("/qy", "n73");
		super.aboutText = config.getAboutText();
		super.demoEnabled = config.isDemoEnabled();
		super.fullVersion = config.isFullVersion();
		super.splashType = config.getSplashType();
		super.downloadUrl = config.getDownloadUrl();
		super.downloadText = config.getDownloadText();
		// Kept in a private field because the type 1 splash uses it to choose a green or a white
		// background.
		mode = config.getMode();
		super.priceDivisor = config.getPriceDivisor();
		super.price = config.getPrice();
		loadSettings();

		// If the image cannot be read, the exception is dropped and netImage stays null.
		try {
			netImage = Image.createImage("/net.png");
		} catch (Exception e) {
		}

		// Several checks elsewhere treat the demo as live only when demoStage is 0 and demoEnabled
		// is true. Setting stage 2 here keeps every one of them off when the demo is disabled.
		if (!super.demoEnabled) {
			super.demoStage = 2;
		}

		// With mode 0, the start item's text comes from a wrapped text file and saveTipShown is
		// called. Any other mode takes text entry 0 from the config.
		if (config.getMode() == 0) {
			// The second argument is price divided by priceDivisor, cast to byte, so a price of
			// 400 with divisor 100 gives 4. Quotients above 127 wrap negative, and a divisor of
			// zero throws ArithmeticException. The third arguments, 30 to 35, are the same numbers
			// as the state group that enterState prepares with the ad and yes/no images.
			super.startItem = new MenuItem("fighter_start",
					(byte) (super.price / super.priceDivisor), (byte) 30, ResourceLoader.splitLines(
							ResourceLoader.readText("yichaTip.txt"), 230, GameBase.font,
							'n'));
			ResourceLoader.saveTipShown();
		} else {
			super.startItem = new MenuItem("fighter_start",
					(byte) (super.price / super.priceDivisor), (byte) 30, config.getText(0));
		}

		// characterItem is built with no text here. enterState fills it in for state 32 from
		// promptTexts and the pending character's title.
		super.storyItem = new MenuItem("fighter_jqmode", (byte) 1, (byte) 31, config.getText(1));
		super.characterItem = new MenuItem("fighter_person", (byte) 1, (byte) 32);

		// Slot 0 holds config text 6 and slot 1 holds text 2. enterState joins them as slot 0 +
		// title + slot 1.
		promptTexts = new String[2];
		promptTexts[0] = config.getText(6);
		promptTexts[1] = config.getText(2);
		super.noEnemyItem = new MenuItem("fighter_noenemy", (byte) 1, (byte) 33,
				config.getText(3));
		super.angerItem = new MenuItem("fighter_anger", (byte) 1, (byte) 34, config.getText(4));
		super.gisItem = new MenuItem("fighter_gis", (byte) 1, (byte) 35, config.getText(5));
		super.startItem.load();
		super.storyItem.load();
		super.angerItem.load();
		super.gisItem.load();

		// Sets how long the splash runs. Type 1 gives 35, type 2 gives 70, and every other type
		// gives 0, which ends the splash after its first frame.
		if (super.splashType != 0) {
			if (super.splashType == 1)
				fadeLength = 35;
			else if (super.splashType == 2)
				fadeLength = 70;
			else
				fadeLength = 0;
		} else
			fadeLength = 0;

		// Sprite 0 is the first image of the type 2 splash.
		loadSprite(0);
		initFrames(0);
		// lang.txt entries are read by index: 0 is the sound prompt and the "sound on" label, 1 is
		// "sound off", 2 and 3 are pause texts, and 4 is the help text.
		GameBase.langText = loadStrings("lang.txt", 2);
		// Script variables are always stored as strings, so each number goes through
		// String.valueOf. The names are looked up by the scripts exactly as written.
		defineVariable("自动触发", String.valueOf(0));
		defineVariable("时间触发", String.valueOf(3));
		defineVariable("精灵触发", String.valueOf(4));
		defineVariable("DEAD", String.valueOf(3840));
		defineVariable("WIN", String.valueOf(16));
		defineVariable("JPOVER", String.valueOf(259));
		// Each unlock flag is exported as "1" or "0".
		defineVariable("isAthean", String.valueOf(super.atheanUnlocked ? 1 : 0));
		defineVariable("isKim", String.valueOf(super.kimUnlocked ? 1 : 0));
		defineVariable("isLeona", String.valueOf(super.leonaUnlocked ? 1 : 0));
		defineVariable("isRyo", String.valueOf(super.ryoUnlocked ? 1 : 0));
		defineVariable("isIori", String.valueOf(super.ioriUnlocked ? 1 : 0));
		defineVariable("isGis", String.valueOf(super.gisUnlocked ? 1 : 0));
		defineVariable("fontRound", String.valueOf(9));
		defineVariable("fontEnd", String.valueOf(10));
		// These four are snapshots taken at construction. drawSelect later rewrites enemyID with
		// setVariable once an opponent is chosen.
		defineVariable("playerName", super.playerName);
		defineVariable("enemyName", super.enemyName);
		defineVariable("enemyID", String.valueOf(GameBase.enemyId));
		defineVariable("round", String.valueOf(super.round));
		defineVariable("第一回合", String.valueOf(0));
	}

	/**
	 * Ages the per-fighter timers once per call. Stun timers drop by one only on ticks divisible
	 * by 3 and stop at zero, so a stun of 6 lasts about 18 ticks. Combo timers rise every call,
	 * and once one passes 10 that side's combo count is cleared. player.opponent must be set
	 * before this runs.
	 */
	private void decayCounters() {
		if (super.tick % 3 == 0) {
			if (super.player.stunTimer > 0)
				super.player.stunTimer--;
			if (super.player.opponent.stunTimer > 0)
				super.player.opponent.stunTimer--;
		}

		super.player.opponent.comboTimer++;
		if (super.player.opponent.comboTimer > 10) {
			super.player.opponent.comboCount = 0;
		}
		super.player.comboTimer++;
		if (super.player.comboTimer > 10) {
			super.player.comboCount = 0;
		}
	}

	/**
	 * Draws one frame for the current state and also handles that state's keys and touches. Each
	 * state block reads pressedKey or currentKey, which the key handlers set.
	 */
	public final void render(Graphics g) {
		switch (GameBase.state) {
			// Splash state. It paints white, draws the splash picked by splashType, and moves to
			// state 1 when fadeTimer reaches its limit.
			case 0: {
	            fillScreen(g, 0xffffff);
	            
	            switch (super.splashType) {
	                case 0: break;
	                case 1:
	                    // The logo is centred at x 120 on the 240-wide screen and at (320 -
	                    // height) / 2 vertically.
	                    if (fadeTimer < fadeLength / 2) {
	                    	if (mode == 0) {
	                    		fillScreen(g, 0x99cc00);
	                    		g.drawImage(netImage,
		                    			120, (320 - netImage.getHeight()) / 2,
		                    			Graphics.HCENTER | Graphics.TOP);
	                    	} else {
	                    		fillScreen(g, 0xffffff);
	                    		g.drawImage(netImage,
		                    			120, (320 - netImage.getHeight()) / 2,
		                    			Graphics.HCENTER | Graphics.TOP);
	                    	}
	                    }
	                    break;
	                case 2:
	                    // Type 2 shows sprite 0 until fadeTimer reaches 35 (70 / 2). After that it
	                    // shows sprite 2 on black until the splash ends.
	                    if (fadeTimer < fadeLength / 2) {
	                        g.drawImage(getSprite(0),
	                            120,
	                            (320 - getSprite(0).getHeight()) / 2,
	                            Graphics.HCENTER | Graphics.TOP);
	                    } else {
	                        fillScreen(g, 0x000000);
	                        g.drawImage(getSprite(2),
	                            120,
	                            (320 - getSprite(0).getHeight()) / 2,
	                            Graphics.HCENTER | Graphics.TOP);
	                    }
	            }
	            
	            fadeTimer++;
	            // The limit is fadeLength / (type + 1), plus fadeLength * 3 / 2 for type 2. Type 1
	            // gives 35 / 2 = 17 frames. Type 2 gives 70 / 3 + 105 = 128 frames. Type 0 gives
	            // 0, so the first frame already meets it.
	            if (fadeTimer >= fadeLength / (super.splashType > 0 ? super.splashType + 1: 1) + (super.splashType == 2 ? fadeLength * 3 / 2 : 0)) {
	                // fadeTimer is reset so a later splash would start from zero.
	                fadeTimer = 0;
	                changeState(1, true);
	            }
				break;
	        }
	        
			// Sound prompt. Confirming turns sound on and starts track 0, and declining turns it
			// off. Both lead to the intro in state 26.
			case 1: {
	            fillScreen(g, 0);

	            g.setFont(GameBase.font);
	            drawImage(g, getSprite(21), 0, 0, 0, 0);
	            g.setColor(0xffffff);
	            drawText(g, GameBase.langText[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);

	            drawSoftKeys(g, 12, getSprite(1), 320);
	            if (isSelectKey(super.pressedKey) || leftSoftTouched()) {
	                super.soundOn = 1;
	                playMusic(0);
	                changeState(26, false);
	            } else if (isBackKey(super.pressedKey) || rightSoftTouched()) {
	                super.soundOn = 0;
	                changeState(26, false);
	            }
	            break;
	        }
	        
	        // Main menu. Sprite 35 holds six item strips stacked vertically, and menuIndex chooses
	        // which strip shows in the bar 10 pixels above the bottom edge.
	        case 2: {
	            fillScreen(g, 0);

	            int barWidth = spriteWidth(35);
	            int itemHeight = spriteHeight(35) / 6;
	            int barX = (240 - spriteWidth(35)) >> 1;
	            int barY = 320 - itemHeight - 10;
	            drawImage(g, getSprite(34), 120, 160, 0, Graphics.HCENTER | Graphics.VCENTER);
	            drawFrame(super.menuIndex, getSprite(35), barX, barY, 0, g, barWidth, itemHeight);
	            // arrows on both sides of the menu bar, swinging with the animation frame
	            drawImage(g, getSprite(36), 120 - barWidth / 2 - (spriteWidth(36) << 1) - super.animFrame % 7, barY + 2, 0, 0);
	            drawImage(g, getSprite(36), 120 + barWidth / 2 + spriteWidth(36) + super.animFrame % 7, barY + 2, 1, 0);

	            // The limit of 5 allows indexes 0 to 5, one for each strip of sprite 35.
	            navigateMenu(super.pressedKey, 5, 1);
	            if (isSelectKey(super.pressedKey)) {
	                switch (super.menuIndex) {
	                    // Entry 0 opens the tutorial question in state 28, and entry 1 opens state
	                    // 29, which runs the movie script.
	                    case 0:
	                        changeState(28, false);
	                        break;
	                    case 1:
	                        changeState(29, false);
	                        break;
	                    case 2:
	                        changeState(5, true);
	                        break;
	                    // Help sets returnState to 2, so leaving help returns here. About always
	                    // returns to state 2.
	                    case 3:
	                        GameBase.returnState = 2;
	                        changeState(7, true);
	                        break;
	                    case 4:
	                        changeState(8, true);
	                        break;
	                    case 5:
	                        Launcher.getInstance().launch(Fighter.instance);
	                        break;
	                }
	            }
	            break;
	        }
	        
	        // Fight-style states: the fight, the tutorial (27), the movie (29) and states 30, 33
	        // and 34. They share one frame routine that drives the script and draws the actors.
	        case 3:
	        case 27:
	        case 29:
	        case 30:
	        case 33:
	        case 34: {
	            super.tick++;
	            if (super.timerRunning) {
	                // The clock loses one unit every 30 ticks and stops at 0. A start of 99 lasts
	                // 2970 ticks.
	                if (super.tick % 30 == 0) {
	                	super.timeLeft --;
	                }
	                if (super.timeLeft <= 0) {
	                	super.timeLeft = 0;
	                }
	                decayCounters();
	            }
	            // The tutorial ages counters even when the clock is stopped. With the clock
	            // running it calls decayCounters twice per frame.
	            if (GameBase.state == 27) {
	                decayCounters();
	            }

	            // Script first, then actors, camera and effects. Drawing further down uses the
	            // positions and camera offset these calls leave behind.
	            updateScript();
	            updateActors();
	            updateCamera();
	            updateEffects();
	            
	            animate(super.player);
	            {
	            	// Builds the draw list. The player is always first, and the loop starts at
	            	// actor 1. Actors of a limited type are animated and drawn only up to
	            	// maxLimited per frame, in actor order. With maxLimited 2 and three such
	            	// actors, the third is skipped this frame.
	            	int count = 0;
	            	ActorList list = new ActorList();
	            	
	            	list.add(super.player);
		            for (int i = 1; i < actorCount(); i++) {
		                Actor a = getActor(i);
	                    if (GameBase.isLimitedType(a.type)) {
	                    	if (count < super.maxLimited) {
	                    		animate(a);
	                    		list.add(a);
	                    		count++;
	                    	}
	                    }
	                    else {
	                    	animate(a);
	            			list.add(a);
	                	}
		            }
		            
		            // In battle phase 5 only the overlay is drawn. The break leaves the whole
		            // state block, so collision, background, actors, bars, the tutorial and the ad
		            // strip are all skipped.
		            if (super.battlePhase == 5) {
	                    drawOverlay(g);
	                    break;
	                }
		            
		            updateCollision();
		            drawBackground(g);
		            
		            // Full-screen flash sequence counted on the player's frameCounter. Ticks 0 to
		            // 1 are black, 2 to 4 red, 5 to 6 white, 7 to 9 red, 10 to 11 white, 12 to 13
		            // red and 14 to 21 white. At tick 22 actors are unfrozen, the opponent gets
		            // action 1792 and the counter is cleared. keyPressed ignores keys while the
		            // flag is set.
		            if (super.superFlash) {
	
	                    int flashTick = super.player.frameCounter++;
	                    if (flashTick < 2) {
	                        g.setColor(0);
	                        g.fillRect(0, 0, 240, 320);
	                    } else if (flashTick < 5) {
	                        g.setColor(0xff0000);
	                        g.fillRect(0, 0, 240, 320);
	                    } else if (flashTick < 7) {
	                        g.setColor(0xffffff);
	                        g.fillRect(0, 0, 240, 320);
	                    } else if (flashTick < 10) {
	                        g.setColor(0xff0000);
	                        g.fillRect(0, 0, 240, 320);
	                    } else if (flashTick < 12) {
	                        g.setColor(0xffffff);
	                        g.fillRect(0, 0, 240, 320);
	                    } else if (flashTick < 14) {
	                        g.setColor(0xff0000);
	                        g.fillRect(0, 0, 240, 320);
	                    } else if (flashTick < 22) {
	                        g.setColor(0xffffff);
	                        g.fillRect(0, 0, 240, 320);
	                    } else {
	                    	super.freezeActors = false;
	                        setAction(super.player.opponent, (short) 1792);
	                        super.player.frameCounter = 0;
	                        super.superFlash = false;
	                    }
	                }
		            
		            // Depth key is groundY shifted left by layer, so each layer step doubles it.
		            // groundY 200 on layer 1 gives 400. index holds each entry's list position and
		            // is reordered along with the keys by sortByDepth.
		            int[] zorder = new int[list.size()];
		            int[] index = new int[list.size()];
		            for (int i = 0; i < index.length; i++) {
		                Actor a = (Actor)list.get(i);
		                zorder[i] = a.groundY << a.layer;
		                index[i] = i;
		            }
		            
		            // When the player and another actor have the same ground line and layer, the
		            // player's key is one higher, so the two never tie.
		            zorder[0]++;
		            sortByDepth(zorder, index);
		            
		            for (int i = 0; i < index.length; i++) {
		                Actor a = (Actor)list.get(index[i]);
		                
		                // Super effect sequence on the effect's own flashCounter, which is raised
		                // before the test, so the first frame sees 1. Frames 1 to 2 are pale, 3 to
		                // 4 are mid red and 5 to 6 are dark red. From 7 on, the screen is black
		                // with the effect drawn at fixed screen position 50, 150.
		                if (a.superEffect != null) {
		                    if (!a.superEffect.inactive) {
		                        a.superEffect.flashCounter++;
		                        
		                        if (a.superEffect.flashCounter < 3) {
		                        	g.setColor(0xF8D8C8);
		                        	g.fillRect(0, 0, 240, 320);
		                        } else if (a.superEffect.flashCounter < 5) {
		                        	g.setColor(0xF06860);
		                        	g.fillRect(0, 0, 240, 320);
		                        } else if (a.superEffect.flashCounter < 7) {
		                        	g.setColor(0xD82018);
		                        	g.fillRect(0, 0, 240, 320);
		                        }
		                        else {
		                            g.setColor(0x000000);
		                            g.fillRect(0, 0, 240, 320);
		                            drawActor(g, a.superEffect, 50, 150, false, false, false);
		                        }
		                    }
		                    
		                    // Once the effect's animation finishes it is switched off and its
		                    // frame counter reset. The owner returns to baseLayer, which changes
		                    // its depth key from the next frame.
		                    if (a.superEffect.animationEnded && !a.superEffect.inactive) {
		                        a.superEffect.inactive = true;
		                        a.layer = a.baseLayer;
		                        a.superEffect.frameCounter = 0;
		                    }
		                }
		                // Projectiles are drawn in world coordinates minus the camera, lifted by
		                // half the owner's height. velocityY moves groundY rather than posY, and
		                // posY is then kept from going below groundY.
		                if (a.projectile != null) {
		                    if (!a.projectile.inactive) {
		                        drawActor(g, a.projectile, a.projectile.posX - GameBase.cameraX, a.projectile.posY + (a.height >> 1) - GameBase.cameraY, false, (a.getFlags() & 1) != 0, false);
		                        a.projectile.posX += a.projectile.velocityX;
		                        a.projectile.groundY += a.projectile.velocityY;
		                        
		                        if (a.projectile.posY > a.projectile.groundY) {
		                        	a.projectile.posY = a.projectile.groundY;
		                        }
		                        
		                        // A projectile is switched off once it leaves the stage by more
		                        // than twice offscreenMargin on either side, or once its action
		                        // info 1 is 1 and its animation has ended. A stage of 480 with
		                        // margin 40 keeps x from -80 to 560.
		                        if (a.projectile.posX < -2 * GameBase.offscreenMargin || a.projectile.posX > GameBase.stageWidth + 2 * GameBase.offscreenMargin || a.projectile.actionInfo[1] == 1 && a.projectile.animationEnded) {
		                        	a.projectile.inactive = true;
		                        }
		                    }
		                }
		                
		                switch (a.type) {
		                    // Type 0 draws a dark rounded shadow centred on posX and groundY with
		                    // the actor's width and height, then the actor with flag bit 0 as the
		                    // flip.
		                    case 0:
		                        g.setColor(0x2E2E2E);
		                        g.fillRoundRect(a.posX - (a.width >> 1) - GameBase.cameraX, a.groundY - (a.height >> 1) - GameBase.cameraY, a.width, a.height, 8, 8);
		                        int playerOffsetY = 0;
		                        
		                        // For playerId 7 with action info 1 equal to 20, the sprite is
		                        // drawn 128 pixels higher.
		                        if (GameBase.playerId == 7 && super.player.actionInfo[1] == 20) {
		                            playerOffsetY = -128;
		                        }

		                        drawActor(g, a, a.posX - GameBase.cameraX, a.posY + (a.height >> 1) - GameBase.cameraY + playerOffsetY, false, (a.getFlags() & 1) != 0, false);
		                        
		                        // The overlay follows the actor horizontally but uses its own posY
		                        // plus 15. It is switched off when its animation ends.
		                        if (a.overlay != null) {
		                            drawActor(g, a.overlay, a.posX - GameBase.cameraX, a.overlay.posY + 15 - GameBase.cameraY, false, (a.getFlags() & 1) != 0, false);
		                            if (a.overlay.animationEnded && !a.overlay.inactive) {
		                            	a.overlay.inactive = true;
		                            }
		                        }
		                        break;
		                        
		                    case 9:
		                    case 10:
		                        if (!a.inactive) {
		                            // Types 9 and 10 ignore cameraX, so they stay fixed across the
		                            // screen while still following the camera vertically.
		                            drawActor(g, a, a.posX, a.posY + (a.height >> 1) - GameBase.cameraY, false, (a.getFlags() & 1) != 0, false);
		                        }
		                        
		                        if (super.showBanner) {
		                            g.drawImage(getSprite(103), 120, 120, Graphics.HCENTER | Graphics.TOP);
		                        }
		                        break;
		                        
		                    default:
		                        if (a != null) {
		                            g.setColor(0x2E2E2E);
		                            g.fillRoundRect(a.posX - (a.width >> 1) - GameBase.cameraX, a.groundY - (a.height >> 1) - GameBase.cameraY, a.width, a.height, 8, 8);
		                            int enemyOffsetY = 0;
		                            
		                            // Same raised drawing as the player's case, but checked
		                            // against enemyId and the opponent's action.
		                            if (GameBase.enemyId == 7 && super.player.opponent.actionInfo[1] == 20) {
		                                enemyOffsetY = -128;
		                            }
		                            
		                            drawActor(g, a, a.posX - GameBase.cameraX, a.posY + (a.height >> 1) - GameBase.cameraY + enemyOffsetY, false, (a.getFlags() & 1) != 0, false);
		                            if (a.overlay != null) {
		                                drawActor(g, a.overlay, a.posX - GameBase.cameraX, a.overlay.posY + 15 - GameBase.cameraY, false, (a.getFlags() & 1) != 0, false);
		                                if (a.overlay.animationEnded && !a.overlay.inactive) {
		                                	a.overlay.inactive = true;
		                                }
		                            }
		                        }
		                        break;
		                }
		            }
	            }

	            // Status layers are drawn after the actors so they stay on top of the fight.
	            drawBars(g);
	            drawGauges(g);
	            drawOverlay(g);
	            drawDialog(g, 0);
	            drawMessages(g);

	            if (GameBase.state == 27) {
	                g.setFont(GameBase.font);
	                drawTutorial(g);
	                handleTutorialKey(super.pressedKey);
	            } else if (GameBase.state == 3) {
					// From here, image 2 is drawn whenever the fight state gets this far. The
					// alternating corner image is skipped in the full version and while the demo
					// is live.
					g.drawImage(addImages[2], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		            if (super.fullVersion || super.demoStage == 0 && super.demoEnabled) {
		            	break;
		            }
		            // flashFrame steps 1, 2, 3 and then 4, which resets it to 0. Image 0 shows on
		            // steps 1 and 4 and image 1 on steps 2 and 3, so each image holds for two
		            // frames.
		            flashFrame++;
		            if (flashFrame < 2) {
		            	g.drawImage(addImages[0], 240, 320,
		            			Graphics.BOTTOM | Graphics.RIGHT);
		            } else if (flashFrame < 4){
		                g.drawImage(addImages[1], 240, 320,
		            			Graphics.BOTTOM | Graphics.RIGHT);
		            } else {
		            	flashFrame = 0;
		            	g.drawImage(addImages[0], 240, 320,
		            			Graphics.BOTTOM | Graphics.RIGHT);
		            }
	            }
	            
	            // enterState clears introShown for states 3 and 29 and sets it for 27. When it is
	            // false, the first frame that reaches here is blacked out.
	            if (!introShown) {
	                fillScreen(g, 0x000000);
	                introShown = true;
	            }
	        	break;
	        }
	        
	        // Sound setting screen. It shows the label for the current setting, and confirming
	        // flips soundOn with XOR, starting track 1 or stopping music. Key 7 or the right soft
	        // area returns to the main menu at its first entry.
	        case 5: {
	            g.setFont(GameBase.font);
	            processKey(super.pressedKey);
	            fillScreen(g, 0);
	            drawImage(g, getSprite(21), 0, 0, 0, 0);
	            g.setColor(0xffffff);

	            // The "off" label is the default, and it is swapped for the "on" label when
	            // soundOn is 1.
	            String string = GameBase.langText[1];

	            if (super.soundOn == 1) {
	                g.setColor(0xffffff);
	                string = GameBase.langText[0];
	            }
	            drawText(g, string, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

	            drawSoftKeys(g, 3, getSprite(1), 320);
	            if (isSelectKey(super.pressedKey) || super.pressedKey == 6 || leftSoftTouched()) {
	                super.soundOn ^= 1;
	                
	                if (super.soundOn == 1) {
	                    playMusic(1);
	                }
	                else {
	                    stopMusic();
	                }
	            } else if (super.pressedKey == 7 || rightSoftTouched()) {
	                super.menuIndex = 0;
	                setState(2);
	            }
	            break;
	        }
	        
	        // Help (7) and about (8) share one scrolling text view. scrollOffset is 0 or negative
	        // and moves the text up by whole lines.
	        case 7:
	        case 8: {
	            g.setFont(GameBase.font);
	            String[] text = helpLines;
	            
	            if (GameBase.state == 8) {
	                text = aboutLines;
	            }
	            
	            g.setClip(0, 0, 240, 320);
	            
	            // Content height includes one extra line. The scroll bar length is 319*320/length.
	            // For example, 20 lines at 16 pixels gives length 336 and a bar of 303 pixels. An
	            // empty text with textLineHeight 0 would divide by zero.
	            int length = (text.length + 1) * GameBase.textLineHeight;
	            int scrollBarLength = 319 * 320 / length;
	            int step = GameBase.textLineHeight;
	            fillScreen(g, 0);
	            drawImage(g, getSprite(21), 0, 0, 0, 0);
	            g.setColor(0xffffff);
	            
	            for (int i = 0; i < text.length; i++) {
	                g.drawString(text[i], 0, scrollOffset + i * GameBase.textLineHeight, 0);
	            }
	            
	            // The bar is shown only when the text is taller than 319 pixels. A red track lines
	            // the right edge at x 238, and the yellow marker starts at 319 * -scrollOffset /
	            // length. With length 336 and offset -16, that is 15.
	            if (text.length * GameBase.textLineHeight > 319) {
	                g.setColor(0xff0000);
	                g.fillRect(238, 0, 1, 320);
	                g.setColor(0x0000ff);
	                g.fillRect(238, 0 + 319 * -scrollOffset / length + (scrollBarLength >> 1), 1, scrollBarLength);
	                g.setColor(0xffff00);
	                g.fillRect(238, 0 + 319 * -scrollOffset / length, 1, scrollBarLength);
	            }
	            
	            // The clip is opened to 340 rows so the soft key images at the bottom are not cut
	            // off.
	            g.setClip(0, 0, 240, 340);
	            drawSoftKeys(g, 2, getSprite(1), 320);
	            
                // A touch on the right soft area is turned into key 7, so touch and keypad leave
                // through the same case.
                if (rightSoftTouched()) {
                	super.pressedKey = 7;
                }
                
	            switch (super.pressedKey) {
	                // Moving up adds one line, and a step that would make the offset positive is
	                // undone, so the top stays at 0.
	                case 1:
	                    scrollOffset += step;
	                    if (scrollOffset > 0) {
	                    	scrollOffset -= step;
	                    }
	                    break;
	                    
	                // Moving down is undone once the offset goes past length - 319. With length
	                // 336 and 16-pixel lines, 0 and -16 are allowed and -32 is refused.
	                case 2:
	                    scrollOffset -= step;
	                    if (Math.abs(scrollOffset) > length - 319) {
	                    	scrollOffset += step;
	                    }
	                    break;
	                    
	                // Both text arrays are dropped and the offset reset. About returns to the main
	                // menu, and help returns to returnState, which is 2 from the main menu or 10
	                // from the options screen.
	                case 7:
	                    this.helpLines = null;
	                    this.aboutLines = null;
	                    this.scrollOffset = 0;
	                    if (GameBase.state == 8) {
	                        setState(2);
	                    } else {
	                        setState(GameBase.returnState);
	                    }
	                    break;
	            }
	            break;
	        }
	        
	        // Pause overlay drawn over the last fight frame in the bottom 100 rows. Its content
	        // depends on which state was paused.
	        case 9: {
	            g.setFont(GameBase.font);
	            g.setColor(0);
	            g.fillRect(0, 220, 240, 100);
	            g.setColor(0xffffff);

	            if (GameBase.pausedState != 29) {
	                // In the non-full version the panel lists two paid options. When angerItem is
	                // activated only the first line is shown, matching the single entry keyPressed
	                // allows in that case. Otherwise the selected line is white and the other is
	                // blue.
	                if (!super.fullVersion) {
	                    g.setColor(0x00b3df);
	                    g.fillRect(0, 216, 240, 104);
	                    g.setColor(0x052f5f);
	                    g.fillRect(0, 218, 240, 100);

	                    String invincibleText = "1. \u83b7\u5f97\u672c\u6b21\u6218\u6597\u65e0\u654c";
	                    String angerText = "2. \u83b7\u5f97\u65e0\u9650\u6012\u6c14        ";

	                    if (super.angerItem.isActivated()) {
	                        g.setColor(0xffffff);
	                        drawText(g, invincibleText, 120, 222, Graphics.TOP | Graphics.HCENTER);
	                    } else {
		                    if (super.menuIndex == 0)
		                        g.setColor(0xffffff);
		                    else
	                            g.setColor(0x0987A8);
	                        drawText(g, invincibleText, 120, 222, Graphics.TOP | Graphics.HCENTER);
	                        
	                        if (super.menuIndex == 1)
	                            g.setColor(0xffffff);
	                        else
	                            g.setColor(0x0987A8);
	                        drawText(g, angerText, 120, 228 + GameBase.textLineHeight, Graphics.TOP | Graphics.HCENTER);
	                    }
                        drawSoftKeys(g, 3, getSprite(1), 318);
	                }
	                else {
	                    drawText(g, GameBase.langText[2], 120, 240, Graphics.TOP | Graphics.HCENTER);
		                drawSoftKeys(g, 2, getSprite(1), 320);
	                }
	            } else if (GameBase.pausedState == 29) {
	                String string = GameBase.langText[3];
	                drawText(g, string, 120, 240, Graphics.TOP | Graphics.HCENTER);

	                drawSoftKeys(g, 3, getSprite(1), 320);
	                if (isLeftSoftKey(super.currentKey)) {
	                    changeState(2, false);
	                    return;
	                } else if (isBackKey(super.currentKey)) {
	                    setState(GameBase.pausedState);
	                    playMusic(super.currentMusic);
	                    return;
	                }
	            }
	            break;
	        }
	        
	        // In-fight options menu with four entries (limit 3), drawn over sprite 21. The back
	        // key returns to the fight.
	        case 10: {
	        	fillScreen(g, 0x000000);
	            g.setFont(GameBase.font);
	            
	            int startY = 160 - spriteHeight(97);
	            int labelX[] = { 98, 85, 71, 57 };
	            
	            navigateMenu(super.pressedKey, 3, 1);
	            if (isBackKey(super.pressedKey)) {
	                // GameBase.state is assigned directly here, not through setState or
	                // changeState.
	                GameBase.state = 3;
	            } else if (isSelectKey(super.pressedKey))
	            {
	                switch (super.menuIndex)
	                {
	                    case 0:
	                    	GameBase.state = 3;
	                        break;
	                    case 1:
	                        // Toggling sound restarts currentMusic rather than a fixed track, so
	                        // the fight music resumes.
	                        super.soundOn ^= 1;
	                        if (super.soundOn == 1)
	                        {
	                            playMusic(super.currentMusic);
	                        }
	                        else if (super.soundOn == 0)
	                        {
	                            stopMusic();
	                        }
	                        break;
	                    case 2:
	                        GameBase.returnState = 10;
	                        changeState(7, true);
	                        break;
	                    case 3:
	                        changeState(2, false);
	                        break;
	                }
	                // pressedKey is cleared after a selection so the same press is not acted on
	                // again.
	                super.pressedKey = 0;
	            }

	            g.drawImage(getSprite(21), 0, 0, 0);
	            g.drawImage(getSprite(97), 135, startY, Graphics.HCENTER | Graphics.TOP);
	            drawImage(g, getSprite(97), 105, 160, 3, Graphics.HCENTER | Graphics.TOP);
	            // The cursor sits 12 pixels left of the selected label, and the rows are 31 pixels
	            // apart from startY.
	            g.drawImage(getSprite(31), labelX[super.menuIndex] - 12, startY + 31 * super.menuIndex, 0);
	            
	            int labelWidth = spriteWidth(96);
	            int labelHeight = spriteHeight(96) >> 2;
	            // each menu label is one quarter of sprite 96
	            for (int i = 0; i < 4; i++)
	            {
	                // The clip shows one quarter of sprite 96. Drawing it shifted up by
	                // labelHeight * i picks label i.
	                g.setClip(labelX[i], startY + 7 + i * 31, labelWidth, labelHeight);
	                g.drawImage(getSprite(96), labelX[i], startY + 7 + i * 31 - labelHeight * i, 0);
	            }
	            g.setClip(0, 0, 240, 320);
                drawSoftKeys(g, 3, getSprite(1), 320);
	            break;
	        }
	        
	        // Full-screen picture from sprite 43. Any key goes to the main menu.
	        case 18: {
	            fillScreen(g, 0);
	            drawImage(g, getSprite(43), 120, 160, 0, Graphics.HCENTER | Graphics.VCENTER);
	            if (super.pressedKey != 0) {
	                changeState(2, false);
	            }
	            break;
	        }
	        
	        // Loading screen. The loader thread is created and started only on the first frame.
	        // When loading clears, the screen moves to nextState and drops loadTask, so entering
	        // this state again needs a new loadTask.
	        case 21: {
		    	if (super.loadTask.thread == null) {
		    		super.loadTask.thread = new Thread(super.loadTask);
		    		super.loadTask.thread.start();
		    	}
		    	drawLoading(g);
		    	if (!super.loading) {
		    		setState(super.nextState);
		    		super.loadTask = null;
		    	}
	            break;
            }
	        
	        // Mode choice between two entries (limit 1). The highlighted entry swaps sprites 25/26
	        // and 23/24, and the selected mode's text is drawn under the frame.
	        case 22: {
	            g.setFont(GameBase.font);

	            int itemX[] = {65, 8, 57, 99};
	            int itemY[] = {7, 103, 212, 60};

	            drawImage(g, getSprite(21), 0, 0, 0, 0);
	            drawImage(g, getSprite(22), itemX[3], itemY[3], 0, 0);
	            // Sprite 22 is drawn a second time just below itself with transform 2, forming a
	            // two-part frame.
	            drawImage(g, getSprite(22), itemX[3], itemY[3] + spriteHeight(22), 2, 0);
	            drawImage(g, getSprite(super.menuIndex == 0 ? 25 : 26), itemX[0], itemY[0], 0, 0);
	            drawImage(g, getSprite(super.menuIndex == 1 ? 23 : 24), itemX[2], itemY[2], 0, 0);
                drawSoftKeys(g, 3, getSprite(1), 320);
                
	            g.setColor(0xffffff);
	            // The mode text is cut into three lines at characters 4 and 9, so each entry must
	            // be at least 9 characters long.
	            drawText(g, GameBase.modeText[super.menuIndex].substring(0, 4), itemX[3] + 30, itemY[3] + 50, 0);
	            drawText(g, GameBase.modeText[super.menuIndex].substring(4, 9), itemX[3] + 15, itemY[3] + 50 + 23, 0);
	            drawText(g, GameBase.modeText[super.menuIndex].substring(9, GameBase.modeText[super.menuIndex].length()), itemX[3] + 15, itemY[3] + 50 + 46, 0);
	            
	            navigateMenu(super.pressedKey, 1, 1);
	            
	            if (isSelectKey(super.pressedKey)) {
	                switch (super.menuIndex) {
	                    case 0:
	                        changeState(23, false);
	                        break;
	                    case 1:
	                        // Story mode opens in the full version or once storyItem is activated.
	                        // Otherwise the state stored in storyItem is shown, with returnState
	                        // 22 so it can come back here.
	                        if ((!super.fullVersion && super.storyItem.isActivated()) || super.fullVersion) {
                                changeState(25, false);
                            } else {
                                GameBase.returnState = 22;
                                changeState(super.storyItem.state, false);
                            }
	                        break;
	                }
	                super.menuIndex = 0;
	            } else if (isBackKey(super.pressedKey)) {
	                changeState(2, false);
	            }
	            break;
	        }
	        
	        // States 23 and 25 pick the player's fighter through menu 0, and state 24 picks the
	        // opponent through menu 1.
	        case 23:
	        case 25: {
                g.setFont(GameBase.font);
                drawSelect(g, 0);
	            break;
	        }
	        
	        case 24: {
                g.setFont(GameBase.font);
                drawSelect(g, 1);
	            break;
	        }
	        
	        // Intro sequence. cgSprite's frameCounter is the frame step and its phase field the
	        // scene. velocityX and altX are reused as image positions. Phases 0 to 3 end when step
	        // passes 30, and phases 4 and 6 to 9 when it passes 40.
	        case 26: {
	            int step = cgSprite.frameCounter++;
	            g.setFont(GameBase.font);
	            switch (cgSprite.phase) {
	                case 0:
	                	fillScreen(g, 0);
	                    
	                    // The first scene alternates two full pictures every frame.
	                    if (step % 2 == 0) {
	                        g.drawImage(cgImages[0], 120, 160 - cgImages[0].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
	                    } else {
	                        g.drawImage(cgImages[1], 120, 160 - cgImages[1].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
	                    }
	                    
	                    // After 31 frames the first pair is replaced by the backdrop and the first
	                    // portrait. The portrait starts at x -147 and the right-hand position is
	                    // set to 240.
	                    if (step > 30) {
	                        cgSprite.phase = 1;
	                        cgImages = null;
	                        cgImages = new Image[2];
	                        cgImages[0] = loadImage("cg_2.png");
	                        cgImages[1] = loadImage("f_ryo.png");
	                        cgSprite.frameCounter = 0;
	                        cgSprite.velocityX = -147;
	                        cgSprite.altX = 240;
	                    }
	                	break;
	                case 1:
	               		fillScreen(g, 0);
	               		g.drawImage(cgImages[0], 120, 160 - cgImages[0].getHeight() / 2 + 10, Graphics.HCENTER | Graphics.TOP);
	               		// The portrait moves 68 pixels on steps 0, 3, 6 and 9, from -147 to 125,
	               		// then holds. On steps 21, 24, 27 and 30 it moves to 397, past the right
	               		// edge.
	               		if (step < 10) {
		                    if (step % 3 == 0) {
		                        cgSprite.velocityX += 68;
		                    }
		                } else if (step > 18){
		                	if (step % 3 == 0) {
		                		cgSprite.velocityX += 68;
		                	}  
		                } 
	               		g.drawImage(cgImages[1], cgSprite.velocityX, 160 - cgImages[1].getHeight() / 2 + 13, 0);
	               		
	               		if (step > 30) {
	               			cgSprite.frameCounter = 0;
	               			cgSprite.altX = 240;
	               			cgSprite.phase = 2;
	               			cgImages[1] = loadImage("f_athean.png");
	               		}
	                    break;
	                case 2:
	               		fillScreen(g, 0);
	               		g.drawImage(cgImages[0], 120, 160 - cgImages[0].getHeight() / 2 + 10, Graphics.HCENTER | Graphics.TOP);
	               		// Mirror of the previous scene from the right. altX goes from 240 to -32,
	               		// holds, then leaves to -304.
	               		if (step < 10) {
		                    if (step % 3 == 0) {
		                        cgSprite.altX -= 68;
		                    }
		                } else if (step > 18){
		                	if (step % 3 == 0) {
		                		cgSprite.altX -= 68;
		                	}  
		                } 
	               		g.drawImage(cgImages[1], cgSprite.altX, 160 - cgImages[1].getHeight() / 2 + 13, 0);
	               		
	               		if (step > 30) {
	               			cgSprite.frameCounter = 0;
	               			cgSprite.velocityX = -147;
	               			cgSprite.phase = 3;
	               			cgImages[1] = loadImage("f_terry.png");
	               		}
	               		break;
		            case 3:
		           		fillScreen(g, 0);
		           		g.drawImage(cgImages[0], 120, 160 - cgImages[0].getHeight() / 2 + 10, Graphics.HCENTER | Graphics.TOP);
		           		if (step < 10) {
		                    if (step % 3 == 0) {
		                        cgSprite.velocityX += 68;
		                    }
		                } else if (step > 18){
		                	if (step % 3 == 0) {
		                		cgSprite.velocityX += 68;
		                	}  
		                } 
		           		g.drawImage(cgImages[1], cgSprite.velocityX, 160 - cgImages[1].getHeight() / 2 + 13, 0);
		           		
		           		if (step > 30) {
		           			cgSprite.frameCounter = 0;
		           			cgSprite.altX = 240;
		           			cgSprite.velocityX = -147;
		           			cgSprite.phase = 4;
		           			cgImages = null;
		           			cgImages = new Image[3];
		           			cgImages[0] = loadImage("cg_2.png");
		           			cgImages[2] = loadImage("f_kim.png");
		           			cgImages[1] = loadImage("f_leona.png");
		           		}
		               	break;
		            // Two portraits enter together from opposite sides on steps 0 to 9, reaching
		            // 125 and -32. From step 33 they leave 60 pixels at a time.
		            case 4:
		           		fillScreen(g, 0);
		           		g.drawImage(cgImages[0], 120, 160 - cgImages[0].getHeight() / 2 + 10, Graphics.HCENTER | Graphics.TOP);
		           		if (step < 10) {
		                    if (step % 3 == 0) {
		                        cgSprite.velocityX += 68;
		                        cgSprite.altX -= 68;
		                    }
		                }
		           		if (step > 31) {
	           		    	if (step % 3 == 0) {
		           		        cgSprite.velocityX += 60;
		           		        cgSprite.altX -= 60;
		           		    }
		           		}

		           		g.drawImage(cgImages[1], cgSprite.velocityX, 160 - cgImages[1].getHeight() / 2 + 10, 0);
		           		g.drawImage(cgImages[2], cgSprite.altX, 160 - cgImages[2].getHeight() / 2 + 5 + 10, 0);
		           		
		           		if (step > 40) {
		           			cgSprite.frameCounter = 0;
		           			cgSprite.velocityX = 320;
		           			cgSprite.altX = 0;
		           			cgSprite.phase = 5;
		           			cgImages = null;
		           		}
		               	break;
		            // Scene 5 plays the CG actor's own animation at the centre. It is made active
		            // first, and the scene ends when that animation finishes.
		            case 5:
		           		if (cgSprite.inactive) {
		           			cgSprite.inactive = false;
		           		}
		           		fillScreen(g, 0);
			           	drawActor(g, cgSprite, 120, 160, false, (cgSprite.getFlags() & 1) != 0, false);
			           	animate(cgSprite);
			           	if (cgSprite.animationEnded) {
			           		cgSprite.frameCounter = 0;
			           		cgSprite.phase = 6;
			           		cgImages = new Image[5];
			           		for (int i = 0; i < cgImages.length; i++) {
			           			cgImages[i] = loadImage("cg_" + (i + 3) +".png");
			           		}
			           		// The next image starts fully off the left edge, at minus its own
			           		// width.
			           		cgSprite.velocityX = -cgImages[2].getWidth();
			           		cgSprite.altX = 240;
			           	}
		               	break;
		            case 6:
		           		fillScreen(g, 0);
		           		
		           		g.drawImage(cgImages[0], 120, 50, Graphics.HCENTER | Graphics.TOP);
		           		
		           		// The left image moves 68 per step and the right one 48, four times each.
		           		// The right one stops at 240 - 192 = 48. A single extra move at step 12
		           		// pushes the left image a further 60.
		           		if (step < 10) {
		                    if (step % 3 == 0) {
		                        cgSprite.velocityX += 68;
		                        cgSprite.altX -= 48;
		                    }
		                }
		           		else if (step < 13) {
	           		    	if (step % 3 == 0) {
		           		        cgSprite.velocityX += 60;
		           		    }
		           		}
		           		
		           		if (step > 31) {
	           		    	if (step % 3 == 0) {
		           		        cgSprite.velocityX += 68;
		           		        cgSprite.altX -= 68;
		           		    }
		           		}

		           		g.drawImage(cgImages[1], cgSprite.altX, 160 - cgImages[1].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		           		g.drawImage(cgImages[2], cgSprite.velocityX, 160 - cgImages[2].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		           		
		           		// Between steps 22 and 30, image 3 is drawn on steps divisible by 3 (24,
		           		// 27 and 30) and image 4 on the rest.
		           		if (step > 21 && step < 31) {
		           			if (step % 3 == 0) {
		           				g.drawImage(cgImages[3], 104, 46, 0);
		           			} else {
		           				g.drawImage(cgImages[4], 104, 27, 0);
		           			}
		           		}
		           		if (step > 40) {
		               		cgSprite.frameCounter = 0;
		               		cgSprite.phase = 7;
		               		cgImages = null;
		               		cgImages = new Image[9];
		               		cgImages[0] = loadImage("cg_3.png");
		               		cgImages[1] = loadImage("cg_12.png");
		               		cgImages[2] = loadImage("cg_13.png");
		               		cgImages[3] = loadImage("cg_14.png");
		               		cgImages[4] = loadImage("cg_15.png");
		               		cgSprite.velocityX = -cgImages[2].getWidth();
		               		cgSprite.altX = 240;
		           		}
		               	break;
		           	case 7:
		           		fillScreen(g, 0);
		           		
		           		g.drawImage(cgImages[0], 120, 50, Graphics.HCENTER | Graphics.TOP);
		           		
		           		if (step < 10) {
		                    if (step % 3 == 0) {
		                        cgSprite.velocityX += 68;
		                        cgSprite.altX -= 48;
		                    }
		                }

		           		if (step > 31) {
	           		    	if (step % 3 == 0) {
		           		        cgSprite.velocityX += 68;
		           		        cgSprite.altX -= 68;
		           		    }
		           		}

		           		g.drawImage(cgImages[2], cgSprite.velocityX, 160 - cgImages[1].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		           		g.drawImage(cgImages[1], cgSprite.altX, 160 - cgImages[1].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		           		
		           		if (step > 21 && step < 31) {
		           			if (step % 3 == 0) {
		           				g.drawImage(cgImages[3], 154, 77, 0);
		           			} else {
		           				g.drawImage(cgImages[4], 154, 58, 0);
		           			}
		           		}
		           		
		           		if (step > 40) {
			               	cgSprite.frameCounter = 0;
			               	cgSprite.phase = 8;
			               	cgImages = null;
			               	cgImages = new Image[5];
			               	cgImages[0] = loadImage("cg_0.png");
			               	cgImages[1] = loadImage("cg_1.png");
			               	cgImages[2] = loadImage("cg_16.png");
			               	cgImages[3] = loadImage("cg_17.png");
			               	cgImages[4] = loadImage("cg_18.png");
			               	// In scene 8 the two positions become y values. Image 2 rises from
			               	// 320, and image 3 comes down from above the top edge at minus its
			               	// height.
			               	cgSprite.velocityX = 320;
			               	cgSprite.altX = -cgImages[3].getHeight();
		               	}
		           		break;
		           	case 8:
		           		fillScreen(g, 0);
		           		
		           		if (step % 2 == 0) {
		           			g.drawImage(cgImages[0], 120, 160  - cgImages[0].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		           		} else {
		           			g.drawImage(cgImages[1], 120, 160 - cgImages[1].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		           		}
		           		
		           		g.drawImage(cgImages[2], 120 - cgImages[2].getWidth(), cgSprite.velocityX, 0);
		           		g.drawImage(cgImages[3], 120, cgSprite.altX, 0);
		           		
		           		// Image 2 moves 67 up on steps 0, 3, 6 and 9, reaching 52, then 40 more on
		           		// steps 12 and 15, reaching -28. Image 3 moves down 63 and then 10 on the
		           		// same steps.
		           		if (step < 10) {
		                    if (step % 3 == 0) {
		                        cgSprite.velocityX -= 67;
		                        cgSprite.altX += 63;
		                    }
		           		} else if (step < 17){
		                	if (step % 3 == 0) {
		                		cgSprite.velocityX -= 40;
		                		cgSprite.altX += 10;
		                	} 
		                }
		           		
		           		if (step > 40) {
		               		cgSprite.frameCounter = 0;
		               		cgSprite.phase = 9;
		               		cgSprite.velocityX = 320;
		           		}
		               	break;
		           	case 9:
		           		fillScreen(g, 0);
		           		
		           		if (step % 2 == 0) {
		           			g.drawImage(cgImages[0], 120, 160 - cgImages[0].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		           		} else {
		           			g.drawImage(cgImages[1], 120, 160 - cgImages[1].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		           		}
		           		
		           		g.drawImage(cgImages[2], 120 - cgImages[2].getWidth(), -15, 0);
		           		g.drawImage(cgImages[3], 120, -15, 0);
		           		g.drawImage(cgImages[4], 120, cgSprite.velocityX, Graphics.TOP | Graphics.HCENTER);
		           		
		           		// The last image rises 10 pixels every frame for steps 0 to 23, from 320
		           		// to 80, before the sequence ends at the main menu.
		           		if (step < 24) {
		           			cgSprite.velocityX -= 10;
		           		}
		           		
		           		if (step > 40) {
		           			changeState(2, false);
		           			cgImages = null;
		           		}
		               	break;
	            }
	            break;
	        }
	        
	        // Tutorial question. Yes enters the tutorial in state 27. No leads to the mode choice,
	        // to a demo fight of ryo against terry with gameMode 3, or to the fighter pick,
	        // depending on version, demo and startItem.
	        case 28: {
	            g.setFont(GameBase.font);
	            drawImage(g, getSprite(21), 0, 0, 0, 0);
	            drawDialog(g, 0);
	            drawSoftKeys(g, 3, getSprite(1), 320);
	            if (isSelectKey(super.pressedKey) || super.pressedKey == 6 || leftSoftTouched()) {
	                super.dialogText = null;
	                super.dialogActive = false;
	                changeState(27, false);
	            } else if (super.pressedKey == 7 || rightSoftTouched()) {
	                super.dialogText = null;
                    super.dialogActive = false;
	                if (super.fullVersion) {
	                    changeState(22, false);
	                } else if (super.demoStage == 0 && super.demoEnabled) {
	                    // gameMode 3 makes enterState load the "tryws" script for the fight.
	                    GameBase.gameMode = 3;
	                    setFighters("ryo", "terry");
	                    changeState(3, false);
	                } else if (super.startItem.isActivated()) {
	                    changeState(22, false);
	                } else if (!super.startItem.isActivated()) {
	                    changeState(23, false);
	                }
	            }
	            break;
	        }
	        
	        // Message screen with one confirm key. Leaving drops the ad and yes/no images that
	        // enterState loaded for states 30 to 35.
	        case 36: {
	            fillScreen(g, 0x000000);
	            g.setColor(0xffffff);
	            g.drawString("激活失败", 120, 160, Graphics.TOP | Graphics.HCENTER);
	            g.drawString("确定", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
	            if (isSelectKey(super.pressedKey) || super.pressedKey == 6 || leftSoftTouched()) {
	                changeState(2, false);
                    adImages = null;
                    yesNoImages = null;
	            }
	        	break;
	        }
	        
	        // Shows the download text that enterState wrapped into langText for this state.
	        case 37: {
	            g.setFont(GameBase.font);
	            fillScreen(g, 0x000000);
	            g.setColor(0xffffff);
	            
	            for (int i = 0; i < GameBase.langText.length; i++) {
	                g.drawString(GameBase.langText[i], 120, 160 - GameBase.textLineHeight + i * GameBase.textLineHeight, Graphics.TOP | Graphics.HCENTER);
	            }

	            if (isSelectKey(super.pressedKey) || super.pressedKey == 6 || leftSoftTouched()) { 
                    // platformRequest hands the download URL to the device, and any exception is
                    // dropped so the game still quits.
                    try {
                    	Fighter.instance.platformRequest(super.downloadUrl);
                    }
                    catch (Exception e) {
                    	
                    }
                    stopMusic();
	                Fighter.quit();
	            } else if (super.pressedKey == 7 || rightSoftTouched()) {
                    stopMusic();
                    Fighter.quit();
	            }
	            drawSoftKeys(g, 3, getSprite(1), 320);
	            break;
	        }
	    }
	}

	/**
	 * Prepares the screen for the state number passed in by loading and resetting what that
	 * state's render block reads. adsLoaded is cleared on every call and set again only for states
	 * 30 to 35.
	 */
	public final void enterState(int enterType) {
		this.adsLoaded = false;

		switch (enterType) {
		case 1:
			GameBase.collectGarbage();
			break;

		// Main menu entry. It drops the splash logo and the player, releases sprites with garbage
		// collection before and after, resets the game and loads the three menu sprites, 34 to 36,
		// used by state 2.
		case 2: {
			netImage = null;
			super.reloadNeeded = true;
			super.player = null;
			GameBase.collectGarbage();
			releaseSprites(-2);
			GameBase.collectGarbage();
			GameBase.resetGame();
			loadSprite(34);
			loadSprite(35);
			loadSprite(36);
			super.menuIndex = 0;
			playMusic(1);
			break;
		}

		// Fight entry. It resets the clock to 99, the counters and the banner, then picks a script
		// by gameMode. Mode 0 uses the two fighter names joined, such as "kyokim", modes 1 and
		// other values use "free", and mode 3 uses "tryws".
		case 3: {
			introShown = false;
			GameBase.collectGarbage();
			super.reloadNeeded = true;
			super.timeLeft = 99;
			super.hitCount = 0;
			super.roundFrames = 0;
			super.showBanner = false;
			super.timerRunning = false;
			// the pause and options menus start at their first entry
			super.menuIndex = 0;
			String storyKey;
			if (GameBase.gameMode == 0) {
				storyKey = findScript(super.playerName + super.enemyName);
			} else if (GameBase.gameMode == 1) {
				storyKey = findScript("free");
			} else if (GameBase.gameMode == 3) {
				storyKey = findScript("tryws");
			} else {
				storyKey = findScript("free");
			}
			loadScript(storyKey);
			startScript();

			// The script is stepped here until scriptState is 5, so the first fight frame starts
			// from a prepared scene. A script that never reaches 5 keeps this call from returning.
			while (GameBase.scriptState != 5)
			{
				updateScript();
			}

			playMusic(getStateMusic());
			break;
		}

		case 7: {
			// lang.txt is read again, which also restores langText after state 37 replaced it.
			// Entry 4 is wrapped to 235 pixels at '^' markers.
			ActorList lines = GameBase.wrapText((GameBase.langText = loadStrings("lang.txt", 2))[4],
					GameBase.font, 235, '^');
			helpLines = new String[lines.size()];
			lines.copyInto(helpLines);
			scrollOffset = 0;
			break;
		}

		case 8: {
			ActorList lines = GameBase.wrapText(super.aboutText, GameBase.font, 235, '\n');
			aboutLines = new String[lines.size()];
			lines.copyInto(aboutLines);
			scrollOffset = 0;
			break;
		}

		case 10:
			loadSprite(97);
			loadSprite(96);
			loadSprite(31);
			break;

		// Mode choice entry. gamemode.txt supplies the texts, and sprites 21 to 26 are loaded
		// along with 79 and 1.
		case 22: {
			releaseSprites(-2);
			GameBase.collectGarbage();
			int[] spriteIds = { 21, 22, 23, 24, 25, 26, 79, 1 };
			GameBase.modeText = loadStrings("gamemode.txt", 2);
			loadSprites(spriteIds);
			super.menuIndex = 0;
			playMusic(getStateMusic());
			break;
		}

		case 23:
		case 25: {
			GameBase.collectGarbage();
			releaseSprites(-2);
			super.superFlash = false;
			// Both file slots are set before loadSprites, whose list includes ids 32 and 33.
			GameBase.imageFiles[32] = "f_kyo.png";
			GameBase.imageFiles[33] = "f_kyo.png";
			int[] spriteIds = { 21, 1, 29, 30, 31, 32, 33, 19, 20, 44, 45, 46, 47,
					48, 49 };
			// Player pick (23) and story pick (25) differ only in their text file. drawSelect
			// reads modeText entries 0 and 2 to 5.
			if (enterType == 23) {
				GameBase.modeText = loadStrings("gamemode.txt", 2);
			} else if (enterType == 25) {
				GameBase.modeText = loadStrings("roleselforstory.txt", 2);
			}
			loadSprites(spriteIds);

			// drawSelect takes actor 0 as the upper panel and actor 1 as the lower one, so this
			// spawn order decides which is which. State 24 has no case here and reuses what was
			// loaded for 23.
			spawnActor(12, 0, 0, 0, 1, "SELUP");
			spawnActor(13, 0, 0, 0, 1, "SELDOWN");

			playMusic(getStateMusic());
			break;
		}

		case 26: {
			GameBase.collectGarbage();

			// The intro's first two pictures. The CG actor spawned next is taken back as actor 0
			// and kept in cgSprite.
			cgImages = new Image[2];
			for (int i = 0; i < cgImages.length; i++) {
				cgImages[i] = loadImage("cg_" + i + ".png");
			}

			spawnActor(11, 0, 0, 0, 1, "CG");
			cgSprite = getActor(0);
			break;
		}

		case 27: {
			introShown = true;
			GameBase.collectGarbage();
			playMusic(getStateMusic());
			setFighters(GameBase.characterNames[GameBase
					.randomInt(0, 1, GameBase.characterNames.length)],
					GameBase.characterNames[GameBase.randomInt(0, 1,
							GameBase.characterNames.length)]);
			setFighters("iori", "terry");
			// Tutorial pictures are loaded into the inherited tutorialImages array in this order,
			// which drawTutorial presumably indexes.
			String[] tutorialFiles = { "teach_bg.png", "teach_push0.png",
					"teach_push1.png", "teach_left.png", "teach_up.png",
					"teach_ok.png", "teach_bbutup.png", "teach_bbutdown.png",
					"teach_sbutup.png", "teach_sbutdown.png" };

			super.tutorialImages = new Image[tutorialFiles.length];
			for (int i = 0; i < super.tutorialImages.length; i++) {
				super.tutorialImages[i] = loadImage(tutorialFiles[i]);
			}

			loadScript(findScript("teach"));
			startScript();

			// As with the fight, the tutorial script is stepped until scriptState is 5 before the
			// first frame.
			while (GameBase.scriptState != 5)
			{
				updateScript();
			}
			break;
		}

		case 28: {
			GameBase.collectGarbage();
			showConfirm("info", "是否进入教程");
			break;
		}

		// Movie entry. It chooses two fighters through randomInt, resets the clock and counters
		// like a fight, and runs the "movie" script until it reaches state 5.
		case 29: {
			introShown = false;
			GameBase.collectGarbage();
			setFighters(GameBase.characterNames[GameBase
					.randomInt(0, 1, GameBase.characterNames.length)],
					GameBase.characterNames[GameBase.randomInt(0, 1,
							GameBase.characterNames.length)]);
			super.timeLeft = 99;
			super.hitCount = 0;
			super.roundFrames = 0;
			super.showBanner = false;
			super.timerRunning = false;
			loadScript(findScript("movie"));
			startScript();

			while (GameBase.scriptState != 5)
			{
				updateScript();
			}

			playMusic(getStateMusic());
			break;
		}

		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35: {
			// State 32 titles characterItem with the locked character chosen in drawSelect, placed
			// between the two prompt texts.
			if (enterType == 32) {
				String title = promptTexts[0] + super.characterTitles[super.pendingCharacter]
						+ promptTexts[1];
				super.characterItem.text = title;
			}

			adImages = new Image[3];
			for (int i = 0; i < adImages.length; i++) {
				adImages[i] = loadImage("ad" + i + ".png");
			}
			yesNoImages = new Image[2];
			yesNoImages[0] = loadImage("yes1.png");
			yesNoImages[1] = loadImage("no1.png");
			adsLoaded = true;
			break;
		}

		// Replaces langText with the download text wrapped at 230 pixels. render for state 37
		// draws every entry.
		case 37:
			GameBase.langText = ResourceLoader.splitLines(
					super.downloadText, 230, GameBase.font, '\n');
			break;
		}
	}

	public final void pointerReleased(int x, int y) {
	}

	/**
	 * Stores the touch point in the inherited pointer fields. Nothing else touch-related is
	 * recorded here, and pointerReleased is empty.
	 */
	public final void pointerPressed(int x, int y) {
		System.out.println("x=" + x + " y=" + y);
		super.pointerX = x;
		super.pointerY = y;
	}

	/**
	 * Translates a device key into one small code in currentKey and pressedKey, then sends it by
	 * state. Up, down, left and right become 1 to 4, codes 20, 22 and 21 are folded into 5, 6 and
	 * 7, and the digit codes 50 to 56 are kept as they are.
	 */
	public final void keyPressed(int keyCode)
	{
		// Keys are ignored while input is locked or a full-screen super flash is playing.
		if (super.keysLocked || super.superFlash)
		{
			return;
		}

		// rawKey keeps the raw code so the digit keys 2, 4, 6 and 8 (codes 50 to 56) can win
		// over the direction codes.
		super.currentKey = Math.abs(keyCode);
        int rawKey = super.currentKey;
        // getGameAction throws for codes that are not valid keys, so the exception is caught and
        // the raw code is kept.
        try
        {
            switch (getGameAction(keyCode))
            {
                case Canvas.UP:
                    super.currentKey = 1;
                    break;
                case Canvas.LEFT:
                    super.currentKey = 3;
                    // The held flags are set here and cleared only in keyReleased.
                    super.leftHeld = true;
                    break;
                case Canvas.RIGHT:
                    super.currentKey = 4;
                    super.rightHeld = true;
                    break;
                case Canvas.DOWN:
                	super.currentKey = 2;
                    break;
            }
        }
        catch (Exception ex)
        {
        	
        }

        switch (super.currentKey)
        {
            case 5:
            case 20:
            	super.currentKey = 5;
                break;
            case 6:
            case 22:
            	super.currentKey = 6;
                break;
            case 7:
            case 21:
            	super.currentKey = 7;
                break;
        }

		// This check comes after the mapping, so a key arriving while loading leaves currentKey at
		// 0.
		if (super.keysLocked || super.loading) {
			super.currentKey = 0;
			return;
		}

		switch (rawKey) {
		case 50:
			super.currentKey = 50;
			break;
		case 52:
			super.currentKey = 52;
			break;
		case 54:
			super.currentKey = 54;
			break;
		case 56:
			super.currentKey = 56;
			break;
		}

		// pressedKey gets the final code after all three mappings.
		super.pressedKey = super.currentKey;

		if (GameBase.state == 3)
		{
			// In a fight every key is recorded first. An open dialog, then an open menu, takes the
			// key before the fighter does.
			recordKey(super.currentKey);
            if (super.dialogActive)
            {
                handleDialogKey(super.pressedKey);
                return;
            }
            else if (super.activeMenu != null)
            {
                handleMenuKey(super.pressedKey);
                return;
            }
            else if (super.player != null)
            {
                if (isLeftSoftKey(super.pressedKey))
                {
                	setState(10);
                }
                else if (isBackKey(super.pressedKey))
                {
                    // Back pauses the fight except in the live demo. pausedState is set after
                    // setState, and the key still reaches handleFightKey below.
                    if (super.demoStage != 0 || !super.demoEnabled)
                    {
                    	setState(9);
                        stopMusic();
                        GameBase.pausedState = 3;
                    }                    
                }
                handleFightKey(super.pressedKey);
            }
		} 
		else if (GameBase.state == 29)
		{
			if (isBackKey(super.pressedKey))
            {
                stopMusic();
                setState(9);
                GameBase.pausedState = 29;
            }
		}
		else if (GameBase.state == 9) {
            // Non-full pause over a fight offers two paid options, or one once angerItem is
            // activated, so the navigation limit is count - 1.
            if (!super.fullVersion && GameBase.pausedState == 3)
            {
            	int count = super.angerItem.isActivated() ? 1 : 2;
                navigateMenu(super.pressedKey, count - 1, 1);
                
                if (isSelectKey(super.pressedKey))
                {
                    switch (super.menuIndex)
                    {
                        case 0:
                            // Each option opens its item's state with returnState 9 unless that
                            // option is already in effect, in which case the key is dropped.
                            if (!GameBase.isInvincibleActive())
                            {
                            	GameBase.returnState = 9;
                                setState(super.noEnemyItem.state);
                            }
                            else
                            {
                                return;
                            }
                            break;
                        case 1:
                            if (!super.angerItem.isActivated())
                            {
                            	GameBase.returnState = 9;
                                setState(super.angerItem.state);
                            }
                            else
                            {
                                return;
                            }
                            break;
                        default:
                        	return;
                    }
                }
                else if (isBackKey(super.currentKey))
                {
                	setState(GameBase.pausedState);
                    playMusic(super.currentMusic);
                }
            }
            else if (isLeftSoftKey(super.currentKey) || isBackKey(super.currentKey))
            {
                if (GameBase.pausedState != 29)
                {
                    if (GameBase.pausedState == 3)
                    {
                        if (isBackKey(super.currentKey))
                        {
                        	setState(GameBase.pausedState);
                            playMusic(super.currentMusic);
                        }
                    }
                    else if (GameBase.pausedState != 21)
                    {
                        playMusic(super.currentMusic);
                        setState(GameBase.pausedState);
                    }
                }
                if (GameBase.pausedState == 21)
                {
                    resumeLoading();
                }
            }
        }
	}

	/**
	 * Clears currentKey and the held direction flags. In a fight, a player in move states 1 to 3
	 * is set back to action 0. pressedKey is left unchanged.
	 */
	public final void keyReleased(int keyCode)
	{
		super.currentKey = 0;
		
		try
		{
	        switch (getGameAction(keyCode))
	        {
		        case Canvas.LEFT:
		            super.leftHeld = false;
		            break;
		    		
		        case Canvas.RIGHT:
		            super.rightHeld = false;
		            break;
	        }
		}
		catch (Exception ex)
		{
			
		}
        
        // releaseKeys runs only while heldCount is not zero.
        if (super.heldCount != 0)
        {
            releaseKeys();
        }
        
        switch (GameBase.state)
        {
            case 3:
                if (super.player != null && (super.player.moveState == 1 || super.player.moveState == 2 || super.player.moveState == 3))
                {
                    setAction(super.player, (short)0);
                }
                break;
        }
	}

    /**
     * Character pick screen. menu 0 chooses the player fighter in states 23 and 25, and menu 1
     * chooses the opponent in state 24. Slots 0 and 1 are always open, and slots 2 to 7 need their
     * unlock flag. The two panel actors slide in first, and the grid, cursor and keys work only
     * after that.
     */
    private void drawSelect(Graphics g, int menu)
    {
        drawImage(g, getSprite(21), 0, 0, 0, 0);
        Actor selUp = getActor(0);
        Actor selDown = getActor(1);

        // Screen positions, indexed by slot, for the panel pieces, the cursor heads (eight slots,
        // 0 to 7) and the six unlock badges.
        int[] shadowX = { 0, 20, 104, 149, 111, 0, 84 };
        int[] shadowY = { 0, 135, 138, 274, 0, 168, 131 };

        int[] headX = { 153, 139, 127, 113, 17, 4, -9, -24 };
        int[] headY = { 0, 33, 63, 94, 170, 200, 232, 262, };
        int[] unlockX = { 146, 133, 38, 25, 11, 1 };
        int[] unlockY = { 65, 96, 171, 202, 233, 264 };

        // While the upper panel's action info 1 is below 2 it is drawn under everything else. When
        // it is 2, it is drawn again on top further down.
        if (selUp.actionInfo[1] < 2)
        {
            drawActor(g, selUp, 121, 62, false, (selUp.getFlags() & 1) != 0, false);
        }
        
        drawActor(g, selDown, 0, 231, false, (selDown.getFlags() & 1) != 0, false);
        animate(selUp);
        animate(selDown);

        // The grid appears only after the lower panel has gone inactive and the upper panel has
        // left action 0.
        if (selDown.inactive)
        {
            if (selUp.actionInfo[1] != 0)
            {
                // The panels slide toward x 0 by 30 pixels per frame, the upper one from the left
                // and the lower one from the right. Action 2 starts once, when the lower panel
                // arrives.
                if (selUp.offsetX < 0)
                {
                    selUp.offsetX += 30;
                }
                if (selDown.offsetX > 0)
                {
                    selDown.offsetX -= 30;
                }
                else if (!selUp.inactive)
                {
                    if (selUp.actionInfo[1] != 2)
                    {
                        playAction(selUp, 2, selUp.getFlags(), true);
                    }
                }
                                
                drawImage(g, getSprite(32), shadowX[0] + selUp.offsetX, shadowY[0], 0, 0);

                // Sprite 19 is hidden only in states 23 and 25 when the cursor is on slot 7 and
                // gisItem is not activated.
                if (GameBase.state == 24 || super.menuIndex != 7 || super.gisItem.isActivated())
                {
                    drawImage(g, getSprite(19), shadowX[1] + selUp.offsetX, shadowY[1], 0, 0);
                }

                // The story pick leaves out the lower panel sprites, since it takes no opponent
                // choice.
                if (GameBase.state != 25)
                {
                    drawImage(g, getSprite(33), shadowX[2] + selDown.offsetX, shadowY[2], 0, 0);

                    if (GameBase.state == 23 || super.storyStage != 7 && (super.menuIndex != 7 || super.gisItem.isActivated()))
                    {
                        drawImage(g, getSprite(20), shadowX[3] + selDown.offsetX, shadowY[3], 0, 0);
                    }
                }

                drawImage(g, getSprite(29), shadowX[4], shadowY[4], 0, 0);
                drawImage(g, getSprite(30), shadowX[5], shadowY[5], 0, 0);
                if (super.atheanUnlocked)
                {
                    drawImage(g, getSprite(44), unlockX[0], unlockY[0], 0, 0);
                }
                if (super.kimUnlocked)
                {
                    drawImage(g, getSprite(45), unlockX[1], unlockY[1], 0, 0);
                }
                if (super.leonaUnlocked)
                {
                    drawImage(g, getSprite(46), unlockX[2], unlockY[2], 0, 0);
                }
                if (super.ryoUnlocked)
                {
                    drawImage(g, getSprite(47), unlockX[3], unlockY[3], 0, 0);
                }
                if (super.ioriUnlocked)
                {
                    drawImage(g, getSprite(48), unlockX[4], unlockY[4], 0, 0);
                }
                if (super.gisUnlocked)
                {
                    drawImage(g, getSprite(49), unlockX[5], unlockY[5], 0, 0);
                }
                
                if (GameBase.state != 25)
                {
                    if (selUp.actionInfo[1] == 2)
                    {
                        drawActor(g, selUp, 121, 63, false, (selUp.getFlags() & 1) != 0, false);
                    }
                    if (selUp.inactive)
                    {
                        drawImage(g, getSprite(79), shadowX[6], shadowY[6], 0, 0);
                    }
                }

                // locked is set to 1 when this frame's selection hits a locked slot. It lives only
                // for this frame, while showLockedHint keeps the hint until the next selection.
                int locked = 0;
                drawSoftKeys(g, 3, getSprite(1), 320);
                // The limit of 7 gives eight slots, matching headX and headY.
                navigateMenu(super.pressedKey, 7, 1);
                
                if (isSelectKey(super.pressedKey))
                {
                    super.showLockedHint = false;

                    // Any state opened from here returns to the pick screen that opened it.
                    GameBase.returnState = GameBase.state;
                    if (menu == 0)
                    {
                        switch (super.menuIndex)
                        {
                            case 0:
                                super.playerName = "kyo";
                                // In story pick each fighter comes with a set opponent. kyo faces
                                // kim with id 4, which matches the opponent rule of slot + 1 since
                                // kim is slot 3.
                                if (GameBase.state == 25)
                                {
                                    GameBase.enemyId = 4;
                                    super.enemyName = "kim";
                                }
                                break;
                            case 1:
                                super.playerName = "terry";
                                if (GameBase.state == 25)
                                {
                                    GameBase.enemyId = 3;
                                    super.enemyName = "athean";
                                }
                                break;
                            case 2:
                                // A locked slot records pendingCharacter for state 32's prompt.
                                // State 32 opens only when startItem is activated; otherwise the
                                // selection stays here and shows the hint.
                                if (!super.atheanUnlocked)
                                {
                                    super.pendingCharacter = 2;
                                    locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.playerName = "athean";
                                if (GameBase.state == 25)
                                {
                                    GameBase.enemyId = 1;
                                    super.enemyName = "kyo";
                                }
                                break;
                            case 3:
                                if (!super.kimUnlocked)
                                {
                                    super.pendingCharacter = 3;
                                    locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.playerName = "kim";
                                if (GameBase.state == 25)
                                {
                                    GameBase.enemyId = 3;
                                    super.enemyName = "athean";
                                }
                                break;
                            case 4:
                                if (!super.leonaUnlocked)
                                {
                                    super.pendingCharacter = 4;
                                    locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.playerName = "leona";
                                if (GameBase.state == 25)
                                {
                                    GameBase.enemyId = 2;
                                    super.enemyName = "terry";
                                }
                                break;
                            case 5:
                                if (!super.ryoUnlocked)
                                {
                                    super.pendingCharacter = 5;
                                    locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.playerName = "ryo";
                                if (GameBase.state == 25)
                                {
                                    GameBase.enemyId = 2;
                                    super.enemyName = "terry";
                                }
                                break;
                            case 6:
                                if (!super.ioriUnlocked)
                                {
                                    super.pendingCharacter = 6;
                                    locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.playerName = "iori";
                                if (GameBase.state == 25)
                                {
                                    GameBase.enemyId = 3;
                                    super.enemyName = "athean";
                                }
                                break;
                            // Slot 7 leads to state 35 instead of 32 when it is locked.
                            case 7:
                                if (!super.gisUnlocked)
                                {
                                    super.pendingCharacter = 7;
                                    locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(35, false);
                                        return;
                                    }
                                    break;
                                }
                                super.playerName = "gis";
                                if (GameBase.state == 25)
                                {
                                    GameBase.enemyId = 4;
                                    super.enemyName = "kim";
                                }
                                break;
                        }
                        
                        if (locked == 0)
                        {
                            // Slot i maps to characterNames[i + 1], so entry 0 of that array is
                            // never picked here. Image slot 4 gets the player's head and slot 5
                            // the opponent's.
                            GameBase.imageFiles[4] = "u_h_" + GameBase.characterNames[super.menuIndex + 1] + ".png";
                            
                            // A story pick starts the fight at once with gameMode 0, whose script
                            // name is the two names joined. A normal pick moves on to the opponent
                            // pick.
                            if (GameBase.state == 25)
                            {
                            	setVariable("enemyID", String.valueOf(GameBase.enemyId));
                                GameBase.gameMode = 0;
                                changeState(3, false);
                                return;
                            }
                            changeState(24, true);
                        }
                    }
                    else if (menu == 1)
                    {
                        switch (super.menuIndex)
                        {
                            case 0:
                                super.enemyName = "kyo";
                                break;
                            case 1:
                                super.enemyName = "terry";
                                break;
                            case 2:
                                if (super.atheanUnlocked == false)
                                {
                                    super.pendingCharacter = 2;
        					       	locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.enemyName = "athean";
                                break;
                            case 3:
                                if (super.kimUnlocked == false)
                                {
                                    super.pendingCharacter = 3;
        					       	locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.enemyName = "kim";
                                break;
                            case 4:
                                if (super.leonaUnlocked == false)
                                {
                                    super.pendingCharacter = 4;
        					       	locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.enemyName = "leona";
                                break;
                            case 5:
                                if (super.ryoUnlocked == false)
                                {
                                    super.pendingCharacter = 5;
        					       	locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.enemyName = "ryo";
                                break;
                            case 6:
                                if (super.ioriUnlocked == false)
                                {
                                    super.pendingCharacter = 6;
        					       	locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(32, false);
                                        return;
                                    }
                                    break;
                                }
                                super.enemyName = "iori";
                                break;
                            case 7:
                                if (super.gisUnlocked == false)
                                {
                                    super.pendingCharacter = 7;
        					       	locked = 1;
                                    if (super.startItem.isActivated())
                                    {
                                        changeState(35, false);
                                        return;
                                    }
                                    break;
                                }
                                super.enemyName = "gis";
                                break;
                        }

                        if (locked == 0)
                        {
                            // Opponent id is slot + 1 and is sent to the script before the fight.
                            // gameMode 1 makes enterState use the "free" script.
                            GameBase.enemyId = (byte)(super.menuIndex + 1);
                            setVariable("enemyID", String.valueOf(GameBase.enemyId));
                            GameBase.imageFiles[5] = "u_h_" + GameBase.characterNames[super.menuIndex + 1] + ".png";
                            GameBase.gameMode = 1;
                            changeState(3, false);
                            return;
                        }
                    }
                }
                else if (isBackKey(super.pressedKey))
                {
                    // Back releases sprites and returns to the mode choice if startItem is
                    // activated, or otherwise to the main menu.
                    releaseSprites(-2);
                    if (super.startItem.isActivated())
                    {
                        changeState(22, false);
                        return;
                    }
                    changeState(2, false);
                    return;
                }

                if (locked != 0)
                {
                    super.showLockedHint = true;
                }

                // Bottom text line. Red shows the locked hint, entry 2 for story or 5 otherwise.
                // White shows the prompt, entry 0 for story or entry 3 plus menu otherwise.
                if (super.showLockedHint)
                {
                    g.setColor(0xff0000);
                    if (GameBase.state == 25)
                    {
                        drawText(g, GameBase.modeText[2], 120, 320 - GameBase.font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
                    }
                    else
                    {
                        drawText(g, GameBase.modeText[5], 120, 320 - GameBase.font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                else
                {
                    g.setColor(0xffffff);
                    if (GameBase.state == 25)
                    {
                        drawText(g, GameBase.modeText[0], 120, 320 - GameBase.font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
                    }
                    else
                    {
                        drawText(g, GameBase.modeText[menu + 3], 120, 320 - GameBase.font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }

                drawImage(g, getSprite(31), headX[super.menuIndex], headY[super.menuIndex], 0, 0);
            }
        }
    }
	
	protected final void hideNotify() {
		if (adsLoaded) {
			return;
		}
	}
	
	/**
	 * Ad pictures loaded when entering states 30 to 35 and dropped on leaving state 36.
	 */
	private Image[] adImages;
	private Image[] yesNoImages;
	/**
	 * Splash logo. It is null if loading failed and is cleared when the main menu is entered.
	 */
	private Image netImage;
	/**
	 * Frames spent in the splash, reset to 0 when the splash ends.
	 */
	private int fadeTimer;
	/**
	 * Splash length setting: 35, 70 or 0, chosen from splashType in the constructor.
	 */
	private byte fadeLength;
    /**
     * Config mode. 0 selects the green splash background and the tip-file text for the start item.
     */
    private int mode;
	/**
	 * False makes the next fight frame black once. Set false for states 3 and 29 and true for 27.
	 */
	private boolean introShown;
	private Image[] addImages;
	/**
	 * Frame count for the alternating corner image, cycling 1 to 4 and back to 0.
	 */
	private byte flashFrame;
	/**
	 * True only after entering states 30 to 35, when the ad and yes/no images are loaded.
	 */
	private boolean adsLoaded;
	/**
	 * Vertical shift of the help or about text, 0 or negative, in whole text lines.
	 */
	private int scrollOffset;
	/**
	 * Wrapped help text built on entering state 7. Both arrays are cleared when the text view
	 * closes.
	 */
	private String[] helpLines;
	private String[] aboutLines;
	/**
	 * Intro actor taken as actor 0 on entering state 26. Its frameCounter, phase, velocityX and
	 * altX drive the intro scenes.
	 */
	private Actor cgSprite;
	/**
	 * Images of the current intro scene, replaced at each scene change and cleared when the intro
	 * ends.
	 */
	private Image[] cgImages;
	/**
	 * Two texts placed before and after a character title to build state 32's prompt.
	 */
	private String[] promptTexts;
}
