import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Tactics screen: the map view and minimap of GraphicEditor, the info tabs of the acting unit and
 * the action, weapon and result dialogs. Every rule of the battle is BattleMap's own; this class
 * only calls it in turn order. gameState is 0 while waiting, 1 while the player picks a tile to
 * move to, 2 while the player picks a target, 3 and 4 when the battle is over or complete.
 */
public class GameFrame extends GraphicEditor{
	InfoTabs infoTabs;
	ActionDialog actionDialog;
	WeaponSelectDialog weaponDialog;
	MessageDialog resultDialog;

	Arrow arrow;

	/**
	 * Plays the weapons' sounds; music keeps the map's own sound so stopAll can end it.
	 */
	SoundPlayer2 effects;

	/**
	 * The worker that runs the shots and the other sides' units, off the event thread.
	 */
	BattleThread updater;

	String completeMessage;
	String overMessage;

	public void initialize(JFrame _frame, BattleMap map, Arrow _arrow, ConfigReader config){
		// The map's data may still be loading here, so nothing below reads it.
		setState(map);

		if(_frame != null){
			frame = _frame;
		}
		arrow = _arrow;

		effects = new SoundPlayer2();
		updater = null;

		infoTabs = new InfoTabs(320, 200, config);
		actionDialog = new ActionDialog(frame, config);
		weaponDialog = new WeaponSelectDialog(frame, config);

		completeMessage = config.getTacticsValue("complete", "Mission complete");
		overMessage = config.getTacticsValue("over", "Game over");
		resultDialog = new MessageDialog(frame, config.getTacticsValue("result", "Result"),
			completeMessage, config.getTacticsValue("ok", "O.K."), "");
		// The result has one way on; the second button of MessageDialog is left out of the layout.
		resultDialog.cancelButton.setVisible(false);

		constraints.anchor = GridBagConstraints.NORTHWEST;

		// Column 1 and row 1 are fixed gaps: the map view on the left, the minimap over the info
		// tabs on the right.
		layout.columnWidths = new int[3];
		layout.rowHeights = new int[3];
		layout.columnWidths[1] = 5;
		layout.rowHeights[1] = 5;

		addComponent(0, 0, 1, 3, view);
		addComponent(2, 0, 1, 1, dragCanvas);
		addComponent(2, 2, 1, 1, infoTabs);

		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		view.addMouseListener(new MapClickListener());

		actionDialog.moveButton.addActionListener(new MoveActionListener());
		actionDialog.attackButton.addActionListener(new AttackActionListener());
		actionDialog.endButton.addActionListener(new EndActionListener());

		WeaponActionListener weaponListener = new WeaponActionListener();
		weaponDialog.rightButton.addActionListener(weaponListener);
		weaponDialog.leftButton.addActionListener(weaponListener);
		weaponDialog.backButton.addActionListener(weaponListener);
		weaponDialog.addWindowListener(new WeaponCloseListener(this));

		resultDialog.okButton.addActionListener(new ResultActionListener());
	}

	/**
	 * Shows the map as it is now loaded.
	 */
	public void afterLoad(){
		view.setModel(state);
		dragCanvas.drawBoard(state);
	}

	/**
	 * Starts the battle on the units the platoon screen placed.
	 */
	void activate(){
		state.gameState = 0;
		afterLoad();

		try{
			playMusic(new URL(new URL(DataParser.soundPath), state.sound));
		}
		catch(MalformedURLException me){
			me.printStackTrace();
		}

		view.startAnimation();

		updater = new BattleThread(this, false);
		updater.start();
	}

	/**
	 * Sets gameState 4 when no unit of another side lives, 3 when none of the player's lives or
	 * the turns have run out; true when the battle is at its end.
	 */
	boolean checkEnd(){
		boolean player = false;
		boolean enemy = false;
		for(int i = 0; i < state.units.length; i++){
			if(state.units[i] == null || state.units[i].mech < 0){
				continue;
			}
			if(state.units[i].side == 0){
				player = true;
			}
			else{
				enemy = true;
			}
		}

		if(!enemy){
			state.gameState = 4;
		}
		else if(!player || state.count > state.turn){
			state.gameState = 3;
		}
		else{
			return false;
		}
		return true;
	}

	/**
	 * Runs on the worker: the other sides' units act until a player's unit is ready or the
	 * battle ends.
	 */
	void proceed(){
		while(!checkEnd()){
			int side = state.nextUnit();
			if(state.count > state.turn){
				continue;
			}
			infoTabs.updateByIndex(state, state.unitIndex);
			refresh();

			if(side == 0){
				state.gameState = 0;
				actionDialog.moveButton.setEnabled(true);
				showActions();
				return;
			}
			moveEnemy();
		}
		finishBattle();
	}

	/**
	 * A unit of another side goes for its nearest enemy: to the best attack tile it can reach,
	 * else a random walk, then fires the weapon that suits the distance.
	 */
	void moveEnemy(){
		pause(300);

		state.findNearestEnemy();
		state.updateWeaponRange();
		state.computeMoveRange();

		// pathFound: a tile within range of the target is reachable, and bestX, bestY is the one
		// to attack from.
		if(state.pathFound){
			state.setUnitPosition(state.bestX, state.bestY);
		}
		else if(state.movePoints > 0){
			state.randomMove();
			// The walk's last tile is the first point randomMove's trace pushed; none means the
			// walk ended where it started.
			if(!state.pathStack.isEmpty()){
				Point p = (Point)state.pathStack.get(0);
				state.setUnitPosition(p.x, p.y);
			}
		}
		refresh();
		pause(300);

		state.previewHitChance();
		if(state.chooseWeapon() >= 0){
			state.previewHitChance();
			attack();
		}
	}

	/**
	 * The acting unit fires its selected weapon at targetIndex; a surviving target may fire back.
	 */
	void attack(){
		shoot();
		state.consumeAmmo();
		if(state.tryAttack()){
			return;
		}

		state.chooseAttack();
		if(state.attacking){
			// The target fires from its own side: the two indices change places for one shot.
			// chooseAttack has already used the round.
			int attacker = state.unitIndex;
			state.unitIndex = state.targetIndex;
			state.selectedWeapon = state.attackWeapon;
			state.computeMoveHitChance(attacker, state.units[attacker].x, state.units[attacker].y);
			shoot();
			state.tryAttack();
			state.targetIndex = state.unitIndex;
			state.unitIndex = attacker;
		}
	}

	/**
	 * Draws the shot from the acting unit along the path computeMoveHitChance set, half a tile a
	 * step, then the marker's frames on the target.
	 */
	void shoot(){
		URL url = state.getWeaponUrl();
		if(url != null){
			effects.play(url.toString(), url, state.gain, false);
		}

		state.pathOverlay.points.clear();
		state.pathOverlay.posX = state.units[state.unitIndex].x;
		state.pathOverlay.posY = state.units[state.unitIndex].y;
		int steps = (int)(state.distance*2.0f);
		for(int i = 0; i < steps; i++){
			state.pathOverlay.step();
			view.repaint();
			pause(40);
		}

		for(int i = 0; i < state.targetMarker.frameCount; i++){
			state.targetMarker.frameIndex = i;
			view.repaint();
			pause(100);
		}
		state.targetMarker.frameIndex = -1;
		state.pathOverlay.points.clear();
		view.repaint();
	}

	/**
	 * Writes the result into the scenario's variables and shows it; its button goes back.
	 */
	void finishBattle(){
		state.saveState();
		refresh();

		if(state.gameState == 4){
			resultDialog.setMessage(completeMessage);
		}
		else{
			resultDialog.setMessage(overMessage);
		}
		Point p = dialogPoint();
		resultDialog.showAt(p.x, p.y);
	}

	void refresh(){
		view.repaint();
		dragCanvas.repaint();
	}

	/**
	 * Beside the acting unit on the screen.
	 */
	Point dialogPoint(){
		Point p = view.getLocationOnScreen();
		p.x += (state.units[state.unitIndex].x - state.scrollX + 1)*32;
		p.y += (state.units[state.unitIndex].y - state.scrollY)*32;
		return p;
	}

	void pause(int ms){
		try{
			Thread.sleep(ms);
		}
		catch(InterruptedException ie){
			ie.printStackTrace();
		}
	}

	void showActions(){
		Point p = dialogPoint();
		actionDialog.showAt(p.x, p.y);
	}

	class MoveActionListener implements ActionListener{
		public void actionPerformed(ActionEvent ae){
			actionDialog.hideDialog();

			// BlinkingCanvas outlines the range while gameState is 1.
			state.gameState = 1;
			state.computeMoveRange();
			view.repaint();
		}
	}

	class AttackActionListener implements ActionListener{
		public void actionPerformed(ActionEvent ae){
			actionDialog.hideDialog();

			weaponDialog.showWeapon(state);
			Point p = dialogPoint();
			weaponDialog.showAt(p.x, p.y);
		}
	}

	class EndActionListener implements ActionListener{
		public void actionPerformed(ActionEvent ae){
			actionDialog.hideDialog();

			updater = new BattleThread(GameFrame.this, false);
			updater.start();
		}
	}

	/**
	 * The buttons' texts are BattleMap's rightCommand, leftCommand and backCommand. A mount with no
	 * rounds left keeps the dialog open.
	 */
	class WeaponActionListener implements ActionListener{
		public void actionPerformed(ActionEvent ae){
			if(state.selectCommand(((JButton)ae.getSource()).getText()) == 0){
				return;
			}
			weaponDialog.hideDialog();
			state.gameState = 2;
		}
	}

	/**
	 * Closing the weapon dialog goes back to the actions.
	 */
	static class WeaponCloseListener extends WindowAdapter{
		private final GameFrame owner;

		WeaponCloseListener(GameFrame owner){
			this.owner = owner;
		}

		public void windowClosing(WindowEvent e){
			owner.weaponDialog.hideDialog();
			owner.showActions();
		}
	}

	/**
	 * While moving, a tile in range takes the unit there; while aiming, a unit of another side is
	 * shot at. Any other tile goes back to the actions.
	 */
	class MapClickListener extends MouseAdapter{
		public void mouseReleased(MouseEvent e){
			if(state.gameState != 1 && state.gameState != 2){
				return;
			}
			int x = e.getX()/32 + state.scrollX;
			int y = e.getY()/32 + state.scrollY;
			boolean inside = x >= 0 && y >= 0 && x < state.width && y < state.height;

			if(state.gameState == 1){
				state.gameState = 0;
				if(inside && state.getReachValue(x, y) > 0){
					state.setUnitPosition(x, y);
					actionDialog.moveButton.setEnabled(false);
				}
				refresh();
				showActions();
				return;
			}

			int index = inside ? state.findUnitAt(x, y) : state.units.length;
			state.gameState = 0;
			if(index == state.units.length ||
			   state.units[index].side == state.units[state.unitIndex].side){
				showActions();
				return;
			}
			state.computeMoveHitChance(index, x, y);
			updater = new BattleThread(GameFrame.this, true);
			updater.start();
		}
	}

	/**
	 * Ends the tactics screen: the map's sound stops and the scenario goes on after its tactics.
	 */
	class ResultActionListener implements ActionListener{
		public void actionPerformed(ActionEvent ae){
			resultDialog.hideDialog();
			music.stopAll();
			view.animator = null;

			if(arrow != null){
				arrow.cards.show(arrow, "Novel");
				arrow.novelScreen.restartGame();
			}
		}
	}

	/**
	 * Runs a player's shot first when firing, then the turns that follow.
	 */
	static class BattleThread extends Thread{
		private final GameFrame owner;
		private final boolean firing;

		BattleThread(GameFrame owner, boolean firing){
			this.owner = owner;
			this.firing = firing;
		}

		public void run(){
			if(firing){
				owner.attack();
			}
			owner.proceed();
		}
	}
}
