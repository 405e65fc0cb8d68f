/*
 * Starts the console tool by building a Pull and then running its command loop.
 */
package com.welnevan.demo;

import com.welnevan.demo.service.Pull;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DemoApplication {

	public static void main(String[] args){
		Pull p = new Pull();
		p.mainApp();
	}

}
