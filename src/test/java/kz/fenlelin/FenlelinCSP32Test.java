package kz.fenlelin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FenlelinCSP32Test {

	@Test
	public void listsComeInKeyOrder() {
		FenlelinCSP32 csp = new FenlelinCSP32();
		assertEquals("1;2;3;4;6;8;", csp.getRevokeReasons(";"));
		assertEquals("1.3.6.1.4.1.6801.1.5.21;1.3.6.1.4.1.6801.1.5.22;1.3.6.1.4.1.6801.1.5.23;1.3.6.1.4.1.6801.1.5.24;",
				csp.getRsaAlgorithms(";"));
		assertEquals("1.3.6.1.4.1.6801.1.5.16;1.3.6.1.4.1.6801.1.5.9;1.3.6.1.4.1.6801.1.5.8;1.3.6.1.4.1.6801.1.5.14;"
				+ "1.3.6.1.4.1.6801.1.5.15;1.3.6.1.4.1.6801.1.5.10;1.3.6.1.4.1.6801.1.5.11;", csp.getGostAlgorithms(";"));
	}
}
