package app.user;

import static com.obterel.KX.manager.security.SecurityConfigTest.addUser;
import static com.obterel.KX.manager.security.SecurityConfigTest.call;
import static com.obterel.KX.manager.security.SecurityConfigTest.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.PasswordHasher;

import account.UserRole;
import app.manager.facade.ManagerApi;

public class UserManagerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void usersAndGroupsAreListedAndKeptInTheStore() throws Exception {
		CookieManager jar = new CookieManager();
		login(jar, "administrator", "password");
		String users = call(jar, "GET", "/app/users", null);
		assertTrue(users, users.contains("\"ec\":" + ResultCode.LICENSE_INVALID.getValue()));

		ManagerApi api = ServerMain.getWorkingModeState();
		UserManager registry = ServerMain.getUserRegistry();
		User u = addUser("tsec-list", "listpw1", UserRole.POWER_USER);
		try {
			registry.saveUser(null, new User(u.getName(), "other", "", UserRole.USER));
			fail();
		} catch (UserException e) {
			assertEquals(ResultCode.USER_DUPLICATES, e.getResultCode());
		}
		UserGroup g = api.saveUserGroup(null, new UserGroup(null, "tsec-group-" + System.nanoTime(), "tsec"));
		assertEquals(ResultCode.GROUP_NOT_EXIST, registry.assignUserRoles(null, u.getId(), new String[] { "999999" }));
		assertEquals(ResultCode.SUCCESS, registry.assignUserRoles(null, u.getId(), new String[] { g.getId() }));

		// reloaded from the store, as after a take-over from a peer server
		registry.refreshAccounts(null, false);
		List<String> names = new ArrayList<String>();
		for (User x : api.getUsers(null))
			names.add(x.getName());
		assertTrue(names.toString(), names.contains("administrator") && names.contains(u.getName()));
		List<String> groups = new ArrayList<String>();
		for (UserGroup x : api.getUserGroups(null))
			groups.add(x.getName());
		assertTrue(groups.toString(), groups.contains(g.getName()));
		assertTrue(api.getUserGroup(null, g.getId()).hasMember(u.getId()));
		assertArrayEquals(new String[] { g.getId() }, registry.getGroupIds(u.getId()));
		assertArrayEquals(new String[] { u.getId() }, ServerMain.getLogStore().getGroupMembers(g.getId()));
		User stored = ServerMain.getLogStore().getUserByName(u.getName());
		assertEquals(UserRole.POWER_USER, stored.getRole());
		assertTrue(stored.getPassword(), stored.getPassword().startsWith(PasswordHasher.SHA2_PREFIX));
		assertTrue(login(new CookieManager(), u.getName(), "listpw1").startsWith("200 {\"ec\":0"));
	}
}
