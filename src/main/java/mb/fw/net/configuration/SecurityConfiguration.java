/*
 * Sets up Spring Security with in-memory users and HTTP Basic authentication. One ADMIN user comes
 * from the properties product.authId and product.authPassword. USER accounts come from the
 * optional RestAuthorization bean's parallel user and password arrays; when that bean is absent or
 * its user array is empty, a single "defaultuser" account sharing the admin password is created
 * instead. Actuator paths need no login, all other requests need authentication, and CSRF
 * protection is disabled. Submitted passwords are checked through the ProductPasswordEncoder bean.
 */
package mb.fw.net.configuration;

import mb.fw.net.common.encryption.ProductPasswordEncoder;
import mb.fw.net.provider.rest.RestAuthorization;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configurers.provisioning.InMemoryUserDetailsManagerConfigurer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
@EnableWebSecurity
public class SecurityConfiguration extends WebSecurityConfigurerAdapter {
	/**
	 * Optional; when it is null, the "defaultuser" fallback is used.
	 */
	@Autowired(required = false)
	RestAuthorization authorization;

	@Value("${product.authId}")
	String authId;
	
	@Value("${product.authPassword}")
	String authPassword;
	
	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		InMemoryUserDetailsManagerConfigurer conf = auth.inMemoryAuthentication();
		conf
			.withUser(authId)
			.password(authPassword)
			.roles("ADMIN");
		conf.and();

		// Two of the three branches, no authorization bean or an empty or null user array, produce
		// the same "defaultuser" account.
		if(authorization==null) {
			
			conf.withUser("defaultuser")
			.password(authPassword)
			.roles("USER");
			
		} else if(authorization.getUser()!=null&&authorization.getUser().length>0) {
			// User i is paired with password i; for example users {a, b} and passwords {p, q} give
			// a/p and b/q. The password array must be at least as long as the user array, or
			// indexing it throws.
			for(int i=0; i <authorization.getUser().length; i++) {
				conf.withUser(authorization.getUser()[i])
					.password(authorization.getPassword()[i])
					.roles("USER");
			}			
		} else {
			conf.withUser("defaultuser")
			.password(authPassword)
			.roles("USER");
			
		}
	}
    
	// @formatter:off
	@Override
    protected void configure(HttpSecurity http) throws Exception {
    	http.csrf().disable()
    		.authorizeRequests()
    		.antMatchers("/actuator/**").permitAll()
    		.anyRequest().authenticated()
    		.and().httpBasic();
    }
	// @formatter:on
	@Bean
	PasswordEncoder passwordEncoder() {
		// Stored passwords are compared through this encoder, so the configured values must be in
		// the form its matching expects.
		return new ProductPasswordEncoder();
	}

}
