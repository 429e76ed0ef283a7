<?xml version="1.0" encoding="UTF-8"?>
<TestSuiteEntity>
   <name>Operations</name>
   <testCaseLink>
      <testCaseId>Test Cases/operations/Verify Divide</testCaseId>
   </testCaseLink>
</TestSuiteEntity>
