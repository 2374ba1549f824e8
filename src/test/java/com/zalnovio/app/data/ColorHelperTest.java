/*
 * Table-driven JUnit tests for ColorHelper.hsla and ColorHelper.t_hsla. Each test builds a list of
 * case objects holding an input color string, numeric arguments and an expected color string, then
 * checks each result in order with assertEquals. Expected strings are compared exactly, so hex
 * letter case and every digit matter.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.data.initialization.ColorHelper;

import java.util.LinkedList;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;

public class ColorHelperTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testHsla() throws Exception {
		// The loop stops at the first mismatch, and the failure message shows the expected and
		// actual values but not which case failed.
		LinkedList<hslaTestCase> testCase = createHslaTestCases();
		for (hslaTestCase test : testCase){
			Assert.assertEquals(test.expectedAnswer, ColorHelper.hsla(test.color, test.d1, test.d2, test.d3, test.d4));
		}
	}

	@Test
	public void testT_hsla() throws Exception {
		// t_hsla receives the color, lt, and two four-element JSONArrays built by t_hslaTestCase.
		LinkedList<t_hslaTestCase> testCase = createT_HslaTestCases();
		for (t_hslaTestCase test : testCase){
			Assert.assertEquals(test.expectedAnswer, ColorHelper.t_hsla(test.color, test.lt, test.hsla_l, test.hsla_h));
		}
	}

	private LinkedList<ColorHelperTest.t_hslaTestCase> createT_HslaTestCases() {
		LinkedList<ColorHelperTest.t_hslaTestCase> ans = new LinkedList<>();
			// Arguments are the color, lt, four values for hsla_l and four for hsla_h, then the
			// expected string. In t5 every array value is 1.0, and the expected string is the
			// input color in uppercase.
			ColorHelperTest.t_hslaTestCase t1 = new ColorHelperTest.t_hslaTestCase("#ff8a0000", 0.5, 1.0, 0.7, 1.6, 1.0, 1.0, 0.9, 1.25, 0.92, "#FFBB2121");
			ColorHelperTest.t_hslaTestCase t2 = new ColorHelperTest.t_hslaTestCase("#ff8a0000", 0.5, 1.0, 0.9, 1.4, 1.0, 1.0, 1.0, 1.13, 0.95, "#FFB70909");
			ColorHelperTest.t_hslaTestCase t3 = new ColorHelperTest.t_hslaTestCase("#ff8a0000", 0.5, 1.0, 1.0, 1.1, 1.0, 1.0, 1.0, 1.1, 1.0, "#FF970000");
			ColorHelperTest.t_hslaTestCase t4 = new ColorHelperTest.t_hslaTestCase("#ff8a0000", 0.5, 1.0, 1.0, 0.8, 1.0, 1.0, 1.0, 0.8, 0.9, "#FF6E0000");
			ColorHelperTest.t_hslaTestCase t5 = new ColorHelperTest.t_hslaTestCase("#ff8a0000", 0.5, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, "#FF8A0000");
			ColorHelperTest.t_hslaTestCase t6 = new ColorHelperTest.t_hslaTestCase("#ff8a0000", 0.5, 1.0, 1.0, 0.7, 1.0, 1.0, 0.7, 0.5, 1.0, "#FF600000");
			ColorHelperTest.t_hslaTestCase t7 = new ColorHelperTest.t_hslaTestCase("#ff8a0000", 0.5, 1.0, 1.0, 0.5, 0.7, 1.0, 0.6, 0.5, 1.0, "#B2450000");
			ColorHelperTest.t_hslaTestCase t8 = new ColorHelperTest.t_hslaTestCase("#ff8a0000", 0.5, 1.0, 1.0, 0.4, 0.7, 1.0, 1.0, 0.3, 1.0, "#B2370000");
			ColorHelperTest.t_hslaTestCase t9 = new ColorHelperTest.t_hslaTestCase("#ff8cb5d1", 0.5, 1.0, 1.0, 1.3, 1.0, 1.0, 1.0, 0.5, 1.0, "#FF315E7C");
			ColorHelperTest.t_hslaTestCase t10 = new ColorHelperTest.t_hslaTestCase("#ff8a0000", 0.5, 1.0, 1.0, 0.6, 0.9, 1.0, 1.0, 0.3, 0.9, "#E5520000");
		ans.add(t1);
		ans.add(t2);
		ans.add(t3);
		ans.add(t4);
		ans.add(t5);
		ans.add(t6);
		ans.add(t7);
		ans.add(t8);
		ans.add(t9);
		ans.add(t10);
		return ans;
	}

	/**
	 * Arguments are the color, d1 to d4, and the expected string; lowercase inputs such as
	 * #ff8a0000 expect uppercase output.
	 */
	private LinkedList<ColorHelperTest.hslaTestCase> createHslaTestCases() {
		LinkedList<ColorHelperTest.hslaTestCase> ans = new LinkedList<>();
			ColorHelperTest.hslaTestCase h1 = new ColorHelperTest.hslaTestCase("#FFFFFFFF", 1.0, 1.0, 1.0, 0.8, "#CCFFFFFF");
			ColorHelperTest.hslaTestCase h2 = new ColorHelperTest.hslaTestCase("#FF000000", 1.0, 1.0, 1.0, 0.9, "#E5000000");
			ColorHelperTest.hslaTestCase h3 = new ColorHelperTest.hslaTestCase("#ff8a0000", 1.0, 1.0, 0.5, 1.0, "#FF450000");
			ColorHelperTest.hslaTestCase h4 = new ColorHelperTest.hslaTestCase("#FF000000", 1.0, 1.0, 1.0, 0.82, "#D1000000");
			ColorHelperTest.hslaTestCase h5 = new ColorHelperTest.hslaTestCase("#FF000000", 1.0, 1.0, 1.0, 0.88, "#E0000000");
			ColorHelperTest.hslaTestCase h6 = new ColorHelperTest.hslaTestCase("#ff8a0000", 1.0, 1.0, 1.3, 1.0, "#FFB30000");
			ColorHelperTest.hslaTestCase h7 = new ColorHelperTest.hslaTestCase("#ffffffff", 1.0, 1.0, 1.0, 0.88, "#E0FFFFFF");
			ColorHelperTest.hslaTestCase h8 = new ColorHelperTest.hslaTestCase("#FF000000", 1.0, 1.0, 1.0, 0.49, "#7C000000");
			ColorHelperTest.hslaTestCase h9 = new ColorHelperTest.hslaTestCase("#FF000000", 1.0, 1.0, 1.0, 0.69, "#AF000000");
			// Expected bytes are matched exactly: here the input's 8C becomes 8B in the expected
			// string, so rounding in ColorHelper is part of what this case checks.
			ColorHelperTest.hslaTestCase h10 = new ColorHelperTest.hslaTestCase("#ff8cb5d1", 1.0, 1.0, 1.0, 0.88, "#E08BB5D1");
		ans.add(h1);
		ans.add(h2);
		ans.add(h3);
		ans.add(h4);
		ans.add(h5);
		ans.add(h6);
		ans.add(h7);
		ans.add(h8);
		ans.add(h9);
		ans.add(h10);
		return ans;
	}


	/**
	 * Plain holder whose package-private fields testHsla reads directly.
	 */
	private class hslaTestCase {


		private hslaTestCase(String col, double da, double sa, double la, double aa, String exp){
			this.color = col;
			this.d1 = da;
			this.d2 = sa;
			this.d3 = la;
			this.d4 = aa;
			this.expectedAnswer = exp;
		}

		String color;
		double d1;
		double d2;
		double d3;
		double d4;
		String expectedAnswer;
	}

	/**
	 * Packs the eight doubles into hsla_l and hsla_h so t_hsla can be called with JSON arrays.
	 */
	private class t_hslaTestCase {
		private t_hslaTestCase(String col, double lt,
							   double i1, double i2, double i3, double i4,
							   double l1, double l2, double l3, double l4,
							   String exp){
			this.color = col;
			this.lt = lt;
			this.expectedAnswer = exp;
			// JSONArray.put with a double throws JSONException for a negative index or a
			// non-finite value; indices 0 to 3 and the finite values used here avoid both.
			try {
				this.hsla_l = new JSONArray();
				this.hsla_l.put(0, i1);
				this.hsla_l.put(1, i2);
				this.hsla_l.put(2, i3);
				this.hsla_l.put(3, i4);
				this.hsla_h = new JSONArray();
				this.hsla_h.put(0, l1);
				this.hsla_h.put(1, l2);
				this.hsla_h.put(2, l3);
				this.hsla_h.put(3, l4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String color;
		double lt;
		String expectedAnswer;
		JSONArray hsla_l;
		JSONArray hsla_h;
	}

}
