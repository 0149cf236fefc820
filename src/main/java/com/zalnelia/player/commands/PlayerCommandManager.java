/*
 * Holds a set of ICommand receivers and passes each Command to all of them.
 */
package com.zalnelia.player.commands;

import java.util.HashSet;
import java.util.Set;

public class PlayerCommandManager {
	
	/**
	 * Because this is a HashSet, a receiver added twice runs once per execute, and the order of
	 * calls is unspecified.
	 */
	private Set<ICommand> commands = new HashSet<ICommand>();
	
	public void addCommand(ICommand ... commands) {
		
		for (int i=0; i<commands.length; i++) {
			this.commands.add(commands[i]);
		}
		
	}
	
	public void addComand(ICommand command) {
		commands.add(command);
	}
	
	public void clear() {
		commands.clear();
	}
	
	public void execute(ICommand.Command command) {		
		for (ICommand item : commands) {
			item.execute(command);
		}			
	}

}
