import java.security.Permission;

public class LaxSecurityManager extends SecurityManager {
	@Override
	public void checkCreateClassLoader() {
	}

	@Override
	public void checkPermission(Permission p) {
	}
}
