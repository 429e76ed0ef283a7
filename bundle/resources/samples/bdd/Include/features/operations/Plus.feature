Feature: Plus
  As a user I want to add two numbers and see the result.

  Scenario Outline: Add two numbers
    Given I have the numbers <first> and <second>
    When I add them
    Then the result is <result>

    Examples:
      | first | second | result |
      | 1     | 2      | 3      |
      | 5     | 7      | 12     |
