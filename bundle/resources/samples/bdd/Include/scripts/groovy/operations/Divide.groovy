package operations

import cucumber.api.java.en.Given
import cucumber.api.java.en.Then
import cucumber.api.java.en.When

class Divide {
	int first
	int second
	int result

	@Given("I have the numbers (\\d+) and (\\d+)")
	def haveNumbers(int first, int second) {
		this.first = first
		this.second = second
	}

	@When("I divide them")
	def divide() {
		result = first / second
	}

	@Then("the result is (\\d+)")
	def checkResult(int expected) {
		assert result == expected
	}
}
