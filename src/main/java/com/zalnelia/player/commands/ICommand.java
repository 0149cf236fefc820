/*
 * Declares a receiver of player actions, each given as a Command value.
 */
package com.zalnelia.player.commands;

public interface ICommand {

	public enum Command{PLAY, PAUSE, SEEK};	
	
	public void execute(Command action);
	
}
