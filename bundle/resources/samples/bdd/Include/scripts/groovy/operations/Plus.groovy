package operations

import cucumber.api.java.en.When

class Plus extends Divide {
	@When("I add them")
	def add() {
		result = first + second
	}
}
