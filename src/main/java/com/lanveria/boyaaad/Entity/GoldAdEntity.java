package com.lanveria.boyaaad.Entity;

/**
 * The gold (incentive) task answer: how many tasks there are and their state.
 */
public class GoldAdEntity {
	private int taskLength;
	private int taskState;

	public int getTaskLength() {
		return taskLength;
	}

	public void setTaskLength(int taskLength) {
		this.taskLength = taskLength;
	}

	public int getTaskState() {
		return taskState;
	}

	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}
}
