/*
 * Holds a tree of named timing tasks. Each Task records its start time when it is constructed, and
 * addTask links a child to its parent. print(Task, level) walks the tree depth first with one tab
 * per level. It prints only tasks whose end minus start is positive, shows no duration for the
 * level-0 task, and still visits the children of any task it skips.
 */
package eu.fenteno.mw.shapes.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeMo {
	
	private static PeMo inst = new PeMo();
	private Task currentTask = new Task("root");
	
	private PeMo() {
	}
	
	public static void start(String task) {
	}
	
	public static void stop() {
	}
	
	public static void print() {
	}
	
	public void print(Task t, int level) {
		long miliseconds = t.end - t.start;
		if (miliseconds > 0) {
			for (int i = 0; i < level; i++) {
				System.out.print("\t");
			}
			System.out.println(t.name + "\t" + (level != 0 ? miliseconds : "") );
		}
		for (Task sub: t.subtasks) {
			print(sub, level + 1);
		}
	}

	public static class Task {
		String name;
		Task parent;
		/**
		 * Starts as the shared immutable empty list, which addTask replaces with an ArrayList on
		 * the first add.
		 */
		List<Task> subtasks = Collections.emptyList();
		long start, end;
		
		Task(String n) {
			name = n;
			start =  System.currentTimeMillis();
		}
		
		void addTask(Task t) {
			if (subtasks.isEmpty()) {
				subtasks = new ArrayList<Task>();
			}
			t.parent = this;
			subtasks.add(t);
		}
	}
}
