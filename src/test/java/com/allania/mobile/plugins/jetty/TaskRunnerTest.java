/*
 * Checks that a TaskRunner run on its own thread executes queued TaskBeans in queue order, each
 * through the Task registered under its name with the bean's args and callback context, and that
 * the thread ends after the "destroy" bean without running what follows it.
 */
package com.allania.mobile.plugins.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.junit.Test;

public class TaskRunnerTest {

    @Test
    public void tasksRunInQueueOrderOnItsThreadUntilDestroy() throws Exception {
        TaskRunner runner = new TaskRunner();
        List<String> ran = new ArrayList<>();
        CallbackContext ctx = new CallbackContext("1", null);
        Thread thread = new Thread(runner);
        TaskRunner.Task task = (args, callback) -> {
            // The task checks that it runs on the runner's thread and gets the bean's own callback
            // context.
            assertSame(thread, Thread.currentThread());
            assertSame(ctx, callback);
            ran.add(args);
        };
        runner.setTask("play", task);
        runner.setTask("destroy", task);
        assertTrue(runner.addTaskQueue(new TaskBean("play", "[1]", ctx)));
        assertTrue(runner.addTaskQueue(new TaskBean("play", "[2]", ctx)));
        assertTrue(runner.addTaskQueue(new TaskBean("destroy", "[]", ctx)));
        assertTrue(runner.addTaskQueue(new TaskBean("play", "[3]", ctx)));

        thread.start();
        // Joining with a 5 s limit makes a runner that never ends fail the isAlive check rather
        // than hang the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
        // "[3]" was queued after "destroy", so it never runs.
        assertEquals(List.of("[1]", "[2]", "[]"), ran);
    }
}
