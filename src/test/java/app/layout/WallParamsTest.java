package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;

/**
 * Where a video wall preset puts each source: a 2x2 wall of receivers A-D (screens 1-4, row by
 * row), saved as the preset stores it, with layout 1 spanning target T1 over the top row (type 2)
 * and showing T3 alone on screen 3 (type 3).
 */
public class WallParamsTest {
	static final String WALL = "{\"bezelX\":10,\"bezelY\":10,\"dimensionX\":2,\"dimensionY\":2,\"paramType\":0,\"layouts\":[{\"layoutId\":1,"
			+ "\"name\":\"top\",\"grouping\":[{\"groupingType\":2,\"members\":[1,2],\"targetIds\":[\"T1\"]},"
			+ "{\"groupingType\":3,\"members\":[3],\"targetIds\":[\"T3\"]}]}]}";

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	static String place(WallSession s, String rx, Layout layout, Map<Integer, String[]> ops) {
		PlacedPage p = (PlacedPage) s.resolveTargets(s.getTargetMap().get(rx), layout, ops);
		if (p == null)
			return null;
		return p.target + " " + (p.grid == null ? "single" : p.grid.dimensionX + "x" + p.grid.dimensionY + " " + p.cellPositions[0]);
	}

	@Test
	public void eachReceiverShowsItsTargetInItsCellOfTheLayout() throws Exception {
		WallParams params = WallParams.parse(WallParams.parse(WALL).toJson());
		WallController controller = params.buildController(new String[] { "A:1", "B:1", "C:1", "D:1" });
		WallSession wall = params.obtainSession();
		assertTrue(wall instanceof GridPageLayout);
		assertSame(controller, wall.getController());
		assertEquals(4, wall.getTargetMap().size());
		assertEquals(-1, wall.getTargetMap().get("C")[1]);
		// every cell, the first included, carries half a bezel on each side
		DisplayCell first = wall.screens.get(0);
		assertEquals(first.getLeft() + 5000, first.bezelOrigin().x);
		assertEquals(first.getTop() + 5000, first.bezelOrigin().y);

		Layout top = params.getLayout(1);
		assertEquals("T1 2x1 (0,0)", place(wall, "A", top, null));
		assertEquals("T1 2x1 (1,0)", place(wall, "B", top, null));
		assertEquals("T3 1x1 (0,0)", place(wall, "C", top, null));
		assertNull("screen 4 is in no grouping of layout 1", place(wall, "D", top, null));
		assertEquals("a screen outside the groupings shows alone what is sent for it", "T4 single",
				place(wall, "D", top, Collections.singletonMap(4, new String[] { "T4" })));

		// the default layout spans the whole wall; an unknown layout id falls back to it
		Layout all = params.getLayout(-1);
		Map<Integer, String[]> one = Collections.singletonMap(1, new String[] { "T9" });
		assertEquals("T9 2x2 (0,0)", place(wall, "A", all, one));
		assertEquals("T9 2x2 (1,1)", place(wall, "D", all, one));
		assertNull(params.getLayout(7));
		OperationSet request = new OperationSet(7);
		params.applyLayoutRequest(request);
		assertEquals(params.defaultLayoutId, params.getCurrentLayoutId());
		request.layoutId = 1;
		params.applyLayoutRequest(request);
		assertEquals(1, params.getCurrentLayoutId());
	}
}
