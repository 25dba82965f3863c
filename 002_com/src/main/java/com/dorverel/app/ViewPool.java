/*
 * Queues event objects and delivers them to a stack of TaskCallback receivers, recycling the event
 * objects through a pool of at most 20. Callers obtain an event, fill it and enqueue it; flush
 * then offers each queued event to receivers from the top of the stack down until one accepts it,
 * and returns the event to the pool. flush expects screenStack to exist whenever events are
 * pending, so initLists or pushScreen must have run first.
 */
package com.dorverel.app;

import app.game.GameCanvas;
import java.util.Vector;

public final class ViewPool {

    private static boolean poolEnabled = true;
    /**
     * Slots 0..poolSize-1 hold reusable events; obtain takes from the end and flush appends to it.
     */
    private static ViewPool[] pool = new ViewPool[20];
    private static Vector screenStack;
    private static int poolSize = 0;
    private static Vector pendingList;
    private int id;
    private TaskCallback screen;
    private IntArrayPool attributes;
    private GameObject owner;


    private ViewPool(int eventId, TaskCallback screen) {
        id = eventId;
        this.screen = screen;
        attributes = IntArrayPool.obtainPooled();
    }

    // 初始化 pendingList 和 screenStack
    public static void initLists() {
        if (pendingList == null) {
            pendingList = new Vector();
        }
        if (screenStack == null) {
            screenStack = new Vector();
        }
    }

    public final void applyValues(int[] attrs, String[] strings) {
        if (attrs != null) {
            attributes.setValues(attrs);
        } else {
            attributes.setValues((int[]) null);
        }
        attributes.copyStrings((String[]) null);
    }

    public final int getId() {
        return id;
    }

    public final TaskCallback getScreen() {
        return screen;
    }

    public final IntArrayPool getAttrs() {
        return attributes;
    }

    public final void setOwner(GameObject owner) {
        this.owner = owner;
    }

    public final GameObject getOwner() {
        return owner;
    }

    // 预先填充对象池
    public static void fillPool() {
        for (int i = 0; i < 20; i++) {
            pool[i] = new ViewPool(0, null);
        }
    }

    // 从pool获取或新建对象（事件不保存传入的界面）
    public static ViewPool obtain(int eventId, TaskCallback screen) {
        if (poolEnabled) {
            ViewPool event;
            if (poolSize > 0) {
                event = pool[poolSize - 1];
                pool[poolSize - 1] = null;
                poolSize--;
                event.id = eventId;
                event.screen = null;
                // Each reuse takes a fresh attribute block, since flush released and nulled the
                // previous one.
                event.attributes = IntArrayPool.obtainPooled();
            } else {
                event = new ViewPool(eventId, null);
            }
            return event;
        }
        ViewPool event = new ViewPool(eventId, null);
        return event;
    }

    // 将接收事件的组件压栈
    static void pushScreen(TaskCallback view) {
        if (screenStack == null) {
            screenStack = new Vector();
        }
        screenStack.addElement(view);
    }

    static void popScreen(TaskCallback view) {
        if (screenStack != null) {
            screenStack.removeElement(view);
            // GameCanvas.clearKeyStates runs after each removal, even when view was not on the
            // stack.
            GameCanvas.clearKeyStates();
        }
    }

    // 清空 pendingList
    static void clearPending() {
        // Requires pendingList to exist; pending events are dropped without being returned to the
        // pool.
        pendingList.removeAllElements();
        GameCanvas.clearKeyStates();
    }

    // 逐个取出待处理事件，从栈顶向下传递给各界面
    // 事件传递：第一个接收事件的界面即停止传递
    static void flush() {
        if (pendingList == null) {
            return;
        }
        while (!pendingList.isEmpty()) {
            int i = screenStack.size() - 1;
            // Always handles the first pending event, so events are delivered in enqueue order; an
            // event that no receiver accepts is still removed and recycled.
            ViewPool event = (ViewPool) pendingList.firstElement();
            while (i >= 0) {
                TaskCallback view = (TaskCallback) screenStack.elementAt(i);
                if (view.accept(event)) {
                    break; // 成功接收了事件，停止继续传递
                }
                i--;
            }
            // 从待处理列表移除
            pendingList.removeElement(event);
            // 释放至对象池
            if (poolEnabled) {
                event.screen = null;
                IntArrayPool.release(event.attributes);
                event.attributes = null;
                event.owner = null;
                // Once 20 events are pooled, further ones are not kept and are left to garbage
                // collection.
                if (poolSize < 20) {
                    pool[poolSize] = event;
                    poolSize++;
                }
            } else {
                IntArrayPool.release(event.attributes);
                event.attributes = null;
            }
        }
        if (!pendingList.isEmpty()) {
            pendingList.removeAllElements();
        }
    }

    static TaskCallback topScreen() {
        if (screenStack == null) {
            return null;
        }
        // Returns null only when the stack was never created; an existing empty Vector makes
        // lastElement throw NoSuchElementException.
        return (TaskCallback) screenStack.lastElement();
    }

    static void enqueue(ViewPool event) {
        if (pendingList == null) {
            pendingList = new Vector();
        }
        pendingList.addElement(event);
    }


}
