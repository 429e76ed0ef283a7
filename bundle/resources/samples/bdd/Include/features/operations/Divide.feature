Feature: Divide
  As a user I want to divide two numbers and see the result.

  Scenario Outline: Divide two numbers
    Given I have the numbers <first> and <second>
    When I divide them
    Then the result is <result>

    Examples:
      | first | second | result |
      | 10    | 2      | 5      |
      | 9     | 3      | 3      |
