/*
 * Runs TriggerZapier against a local hook server. A valid hook path is recorded by the server, and
 * the operator's input comes out unchanged on the matching output. An unknown path makes the same
 * operator fail with a UserError.
 */
package com.solrevex.extension.cloud.connectivity.operator.zapier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.SolreVex;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;

import localservers.zapier.ZapierHookServer;

import org.junit.jupiter.api.Test;

/**
 * TriggerZapier posts to the hook and hands its input through.
 */
class TriggerZapierTest {

	@Test
	void triggersHookAndPassesInputThrough() throws Exception {
		try (ZapierHookServer zapier = new ZapierHookServer(0)) {
			// Null connection and input file: the operator gets its data through a port wired
			// below instead.
			Operator trigger = SolreVex.createOperator(TriggerZapier.class.getName(), null, null);
			OutputPort source = new Operator(null).getOutputPorts().createPort("data");
			// The port named through 1 is the operator's pass-through input.
			source.connectTo(trigger.getInputPorts().getPortByName("through 1"));
			source.deliver("payload");
			trigger.setParameter(TriggerZapier.PARAMETER_URL, zapier.getUrl() + "/hooks/catch/1/abc/");
			trigger.doWork();
			// The server records each hook path it received, here exactly one.
			assertEquals("[/hooks/catch/1/abc/]", zapier.getCaughtHooks().toString());
			// assertSame shows the very same object is handed on, not a copy.
			assertSame("payload", trigger.getOutputPorts().getPortByName("through 1").getAnyDataOrNull());

			trigger.setParameter(TriggerZapier.PARAMETER_URL, zapier.getUrl() + "/nohook");
			UserError error = assertThrows(UserError.class, trigger::doWork);
			// The unknown path answers 404, and the error message carries that status line.
			assertTrue(error.getMessage().contains("could not be triggered: HTTP/1.1 404"), error.getMessage());
		}
	}
}
